/*
 * Checks that the service host comes from the cyberlink.serviceHost property when it is set and
 * otherwise from a built-in HTTPS constant. It also checks that insertMessage maps to POST while
 * other actions, unknown ones and null map to GET.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseConfigTest {

	@After
	public void tearDown() {
		// Cleared so that a host set here does not reach later tests in the same JVM.
		System.clearProperty("cyberlink.serviceHost");
	}

	@Test
	public void serviceHostIsSettingOrGivenHost() {
		Context context = RuntimeEnvironment.getApplication();
		// Cleared first because other tests, such as the HTTP client test, set the property and
		// never clear it.
		System.clearProperty("cyberlink.serviceHost");
		assertEquals(BaseConfig.SERVICE_HOST_TEST_CYBERLINK, BaseConfig.getServiceHost(context));
		System.setProperty("cyberlink.serviceHost", "http://127.0.0.1:8080/rest");
		assertEquals("http://127.0.0.1:8080/rest", BaseConfig.getServiceHost(context));
	}

	@Test
	public void givenServiceHostIsHttps() {
		System.clearProperty("cyberlink.serviceHost");
		String host = BaseConfig.getServiceHost(RuntimeEnvironment.getApplication());
		assertTrue(host, host.startsWith("https://"));
	}

	@Test
	public void requestMethodIsPostOnlyForInsertMessage() {
		assertEquals("POST", BaseConfig.getRequestMethod("insertMessage"));
		assertEquals("GET", BaseConfig.getRequestMethod("getSettings"));
		assertEquals("GET", BaseConfig.getRequestMethod("unknownAction"));
		assertEquals("GET", BaseConfig.getRequestMethod(null));
	}
}
