/*
 * Tests the delegate user data source on a database opened before and closed after each test. It
 * covers creating, updating and deleting users and listing them both as objects and as a cursor.
 * The cursor carries a full-name column built from first and last name. A team leader saved in the
 * look settings is expected to head the list.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.telnolor.cyberlink.Host;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDelegateUserDataSourceTest {
	private Context context;
	private BaseDelegateUserDataSource users;

	@Before
	public void setUp() {
		Host.boot();
		context = RuntimeEnvironment.getApplication();
		users = new BaseDelegateUserDataSource(context);
		users.open();
	}

	@After
	public void tearDown() {
		users.close();
	}

	@Test
	public void createUpdateDeleteAndList() {
		BaseDelegateUser eva = users.createDelegateUser("Eva", "Roth", "eva.roth@example.ch");
		BaseDelegateUser max = users.createDelegateUser("Max", "Frei", "max.frei@example.ch");
		assertEquals("Eva", eva.getFirstName());
		assertEquals("eva.roth@example.ch", eva.getEmail());

		max.setLastName("Frey");
		users.updateDelegateUser(max);
		users.deleteDelegateUser(eva);

		List<BaseDelegateUser> list = users.getAllDelegateUsersArray();
		assertEquals(1, list.size());
		// Only Max remains, and the list must show his updated last name.
		assertEquals(max.getId(), list.get(0).getId());
		assertEquals("Frey", list.get(0).getLastName());
		Cursor cursor = users.getAllDelegateUsers();
		cursor.moveToFirst();
		// The full-name column is expected as first name, a space, then last name, so Max and Frey
		// give Max Frey.
		assertEquals("Max Frey", cursor.getString(cursor.getColumnIndex(BaseDbHelper.TABLE_CONCAT_FULL_NAME)));
		cursor.close();
	}

	@Test
	public void teamLeaderComesFirstAsPseudoRow() {
		users.createDelegateUser("Eva", "Roth", "eva.roth@example.ch");
		// The saved team leader should add a first pseudo row with id -1, that email and empty
		// names, ahead of the stored users.
		BaseCustomLookManager.getInstance(context).saveTeamLeader("chef@example.ch");

		List<BaseDelegateUser> list = users.getAllDelegateUsersArray();
		assertEquals(2, list.size());
		assertEquals(-1, list.get(0).getId());
		assertEquals("chef@example.ch", list.get(0).getEmail());
		assertEquals("", list.get(0).getFirstName());
		assertEquals("Eva", list.get(1).getFirstName());
	}
}
