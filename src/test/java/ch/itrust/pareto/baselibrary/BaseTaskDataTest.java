/*
 * Checks that BaseTaskData.setJsonString turns a messages array into BaseTask objects in array
 * order, with id as an int and the other fields kept as strings. setUp runs Host.boot first
 * because getInstance keeps a process-wide instance that would otherwise hold tasks from an
 * earlier test.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;

import com.telnolor.cyberlink.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskDataTest {

	@Before
	public void setUp() {
		Host.boot();
	}

	@Test
	public void setJsonStringFillsTasks() {
		BaseTaskData data = BaseTaskData.getInstance(RuntimeEnvironment.getApplication());
		// The second element has an empty detail and duedate; it must still parse, and only its
		// description is checked.
		data.setJsonString("{\"messages\":[{\"id\":7,\"created\":\"2024-03-01\",\"description\":\"Router\",\"detail\":\"tauschen\","
				+ "\"status\":\"1\",\"owner\":\"anna.meier@example.ch\",\"duedate\":\"2024-03-08\"},"
				+ "{\"id\":8,\"created\":\"2024-03-02\",\"description\":\"VPN\",\"detail\":\"\",\"status\":\"4\",\"owner\":\"o\",\"duedate\":\"\"}]}");

		BaseTask[] tasks = data.getList();
		assertEquals(2, tasks.length);
		assertEquals(7, tasks[0].id);
		assertEquals("2024-03-01", tasks[0].created);
		assertEquals("Router", tasks[0].description);
		assertEquals("tauschen", tasks[0].detail);
		// Status stays the string "1", not a number.
		assertEquals("1", tasks[0].status);
		assertEquals("anna.meier@example.ch", tasks[0].owner);
		assertEquals("2024-03-08", tasks[0].duedate);
		assertEquals("VPN", tasks[1].description);
	}
}
