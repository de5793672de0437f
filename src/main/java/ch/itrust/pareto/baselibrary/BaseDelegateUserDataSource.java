/*
 * Reads and writes delegate user rows in delegate_account through BaseDbHelper and turns rows into
 * BaseDelegateUser objects. open must be called before any query or change, because database stays
 * null until then; close releases the helper's connection. When BaseCustomLookManager holds a
 * non-empty team leader, listing puts a pseudo row with id -1 ahead of the stored rows. Callers of
 * both list methods therefore see that row first.
 */
package ch.itrust.pareto.baselibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class BaseDelegateUserDataSource {
	private SQLiteDatabase database;
	private BaseDbHelper dbHelper;
	/**
	 * Query projection; the last entry is an SQL expression that joins first and last name with a
	 * space into full_name. For example, "A" and "B" give "A B".
	 */
	private String[] allColumns = {BaseDbHelper.TABLE_COLUMN_ID, BaseDbHelper.TABLE_COLUMN_FIRST_NAME, BaseDbHelper.TABLE_COLUMN_LAST_NAME, 
			BaseDbHelper.TABLE_COLUMN_EMAIL, BaseDbHelper.TABLE_COLUMN_FIRST_NAME + " || \" \" || " + BaseDbHelper.TABLE_COLUMN_LAST_NAME  + " as " + BaseDbHelper.TABLE_CONCAT_FULL_NAME};
	/**
	 * Column names of the query result, reused for the pseudo row so that MergeCursor sees the
	 * same columns in both cursors.
	 */
	private String[] allColumnsList = {BaseDbHelper.TABLE_COLUMN_ID, BaseDbHelper.TABLE_COLUMN_FIRST_NAME, BaseDbHelper.TABLE_COLUMN_LAST_NAME, 
			BaseDbHelper.TABLE_COLUMN_EMAIL, BaseDbHelper.TABLE_CONCAT_FULL_NAME};
	private Context myContext;

	public BaseDelegateUserDataSource(Context context) {
		dbHelper = new BaseDbHelper(context);
		myContext = context;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Inserts a row, then queries it back by the returned id so the result carries the generated
	 * _id.
	 */
	public BaseDelegateUser createDelegateUser(String firstName, String lastName, String email) {
		ContentValues values = new ContentValues();
		values.put(BaseDbHelper.TABLE_COLUMN_FIRST_NAME, firstName);
		values.put(BaseDbHelper.TABLE_COLUMN_LAST_NAME, lastName);
		values.put(BaseDbHelper.TABLE_COLUMN_EMAIL, email);
		long insertId = database.insert(BaseDbHelper.TABLE_NAME, null, values);
		Cursor cursor = database.query(BaseDbHelper.TABLE_NAME, allColumns, BaseDbHelper.TABLE_COLUMN_ID + "=" + insertId, null, null, null, null);
		cursor.moveToFirst();
		BaseDelegateUser delegateUser = cursorToUser(cursor);
		cursor.close();
		return delegateUser;
	}
	
	/**
	 * Reads the four stored columns at the cursor's current row; full_name is not copied into the
	 * object.
	 */
	public static BaseDelegateUser cursorToUser(Cursor cursor) {
		BaseDelegateUser delegateUser = new BaseDelegateUser();
		delegateUser.setId(cursor.getInt(cursor.getColumnIndex(BaseDbHelper.TABLE_COLUMN_ID)));
		delegateUser.setFirstName(cursor.getString(cursor.getColumnIndex(BaseDbHelper.TABLE_COLUMN_FIRST_NAME)));
		delegateUser.setLastName(cursor.getString(cursor.getColumnIndex(BaseDbHelper.TABLE_COLUMN_LAST_NAME)));
		delegateUser.setEmail(cursor.getString(cursor.getColumnIndex(BaseDbHelper.TABLE_COLUMN_EMAIL)));
		return delegateUser;
	}
	
	/**
	 * Only the user's id selects the row; the other fields are ignored.
	 */
	public void deleteDelegateUser(BaseDelegateUser user) {
		int id = user.getId();
		database.delete(BaseDbHelper.TABLE_NAME, BaseDbHelper.TABLE_COLUMN_ID + "=" + id, null);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllDelegateUsers() {
		Cursor cursor = database.query(BaseDbHelper.TABLE_NAME, allColumns, null, null, null, null, null);
		
		BaseCustomLookManager cusMng = BaseCustomLookManager.getInstance(myContext);
		String teamLeader = cusMng.getTeamLeader();
		
		// Team leader is prepended as a pseudo entry with id -1
		if ( !teamLeader.isEmpty() ) {
			MatrixCursor extras = new MatrixCursor(allColumnsList);
			// Values follow allColumnsList: id -1, empty first and last names, and the team leader
			// string as both email and full_name.
			extras.addRow(new Object[] {-1, "", "", teamLeader, teamLeader});
			Cursor[] cursors = {extras, cursor};
			return new MergeCursor(cursors);
		}
		
		return cursor;
	}
	
	/**
	 * Updates the row whose _id equals user.getId(); an id with no matching row changes nothing.
	 */
	public void updateDelegateUser(BaseDelegateUser user) {
		ContentValues values = new ContentValues();
		values.put(BaseDbHelper.TABLE_COLUMN_FIRST_NAME, user.getFirstName());
		values.put(BaseDbHelper.TABLE_COLUMN_LAST_NAME, user.getLastName());
		values.put(BaseDbHelper.TABLE_COLUMN_EMAIL, user.getEmail());
		database.update(BaseDbHelper.TABLE_NAME, values, BaseDbHelper.TABLE_COLUMN_ID + "=" + user.getId(), null);
	}
	
	/**
	 * Converts every row, including the team leader pseudo row, into an object. Example: with a
	 * team leader set and two stored users the list has three entries, and the first has id -1 and
	 * empty names.
	 */
	public List<BaseDelegateUser> getAllDelegateUsersArray() {
		List<BaseDelegateUser> delegateUsers = new ArrayList<BaseDelegateUser>();
		
		Cursor cursor = getAllDelegateUsers();
		cursor.moveToFirst();
		while( !cursor.isAfterLast() ) {
			BaseDelegateUser delegateUser = cursorToUser(cursor);
			delegateUsers.add(delegateUser);
			cursor.moveToNext();
		}
		cursor.close();
		return delegateUsers;
	}
}
