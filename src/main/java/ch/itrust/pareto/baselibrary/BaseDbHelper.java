/*
 * Opens the app's SQLite database and creates its two tables. One is delegate_account, holding
 * first name, last name and email. The other is queue, keyed by id and date, holding an action,
 * its parameters and an optional file path. onCreate and onUpgrade run the same
 * create-if-not-exists statements. An upgrade therefore adds a missing table but never alters or
 * drops an existing one, and column changes need statements of their own.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDbHelper extends SQLiteOpenHelper {
	public static final String DBNAME = "clientc.sqlite";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
	 * opened.
	 */
	public static final int VERSION = 19;
	public static final String TABLE_NAME = "delegate_account"; 
	public static final String TABLE_COLUMN_ID = "_id";
	public static final String TABLE_COLUMN_FIRST_NAME = "first_name";
	public static final String TABLE_COLUMN_LAST_NAME = "last_name";
	public static final String TABLE_COLUMN_EMAIL = "email";
	public static final String TABLE_CONCAT_FULL_NAME = "full_name";
	
	public static final String QUEUE_TABLE_NAME = "queue";
	public static final String QUEUE_TABLE_COLUMN_ID = "_id";
	public static final String QUEUE_TABLE_COLUMN_DATE = "date";
	public static final String QUEUE_TABLE_COLUMN_ACTION = "action";
	public static final String QUEUE_TABLE_COLUMN_ACTION_PARAMETERS = "action_parameters";
	public static final String QUEUE_TABLE_COLUMN_FILEPATH = "filepath";
	
	private static final String DB_CREATE_STMT = "create table if not exists " + TABLE_NAME + "(" + TABLE_COLUMN_ID + " integer primary key autoincrement, " + 
			TABLE_COLUMN_FIRST_NAME + " text not null, " + 
			TABLE_COLUMN_LAST_NAME + " text not null, " + 
			TABLE_COLUMN_EMAIL + " text not null" + ")";

	/**
	 * The queue id is a plain integer without autoincrement, and the primary key is the pair (id,
	 * date), so one id may appear again with a different date.
	 */
	private static final String DB_CREATE_QUEUE_TABLE_STMT = "create table if not exists " + QUEUE_TABLE_NAME + "(" + 
			QUEUE_TABLE_COLUMN_ID + " integer, " + 
			QUEUE_TABLE_COLUMN_DATE + " date not null, " + 
			QUEUE_TABLE_COLUMN_ACTION + " varchar(255) not null, " +
			QUEUE_TABLE_COLUMN_ACTION_PARAMETERS + " text not null, " +
			QUEUE_TABLE_COLUMN_FILEPATH + " varchar(255), primary key(" + 
			QUEUE_TABLE_COLUMN_ID + ", " +
			QUEUE_TABLE_COLUMN_DATE +"))";


	public BaseDbHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The logger is fetched with a null context, which it stores but does not read.
		BaseLogger.getInstance(null).writeToLog("DB onCreate");
		try {
			database.execSQL(DB_CREATE_STMT);
			database.execSQL(DB_CREATE_QUEUE_TABLE_STMT);
			BaseLogger.getInstance(null).writeToLog("Created tables in DB");
		} 
		catch (Exception e) {
			BaseLogger.getInstance(null).writeToLog(e.getMessage());
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		BaseLogger.getInstance(null).writeToLog("DB onUpgrade");
		try {
			database.execSQL(DB_CREATE_STMT);
			database.execSQL(DB_CREATE_QUEUE_TABLE_STMT);
			BaseLogger.getInstance(null).writeToLog("Created tables in DB");
		} 
		catch (Exception e) {
			BaseLogger.getInstance(null).writeToLog(e.getMessage());
		}
	}
}
