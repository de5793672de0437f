/*
 * Holds the library's shared constants: service host addresses, action names, preference keys for
 * the custom look, and upload state codes. It also offers two lookups. getServiceHost picks the
 * base address for service calls from a system property or from the app's debuggable flag.
 * getRequestMethod maps an action name to the HTTP verb it is sent with. The *_INDEX keys are the
 * ones BaseCustomLookManager uses as SharedPreferences keys.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;

/**
 * All members are static, so callers use them without creating an instance.
 */
public class BaseConfig {


	// *********************************** SERVICE OPTIONS ***********************************
	public static final String DEVELOPMENT_SUFFIX_VANJA = "devv";
	public static final String DEVELOPMENT_SUFFIX_SONJA = "devs";
	
	public static final String SERVICE_HOST_DEV_VANJA = "http://192.168.12.199:8000/rest";
	public static final String SERVICE_HOST_DEV_SONJA = "http://192.168.12.216:80";
	 
	public static final String SERVICE_HOST_TEST = "http://clienta.test.vendor.example";
	/**
	 * getServiceHost returns this host for both debuggable and non-debuggable builds unless the
	 * system property overrides it.
	 */
	public static final String SERVICE_HOST_TEST_CYBERLINK = "https://clientc.test.vendor.example/rest";
	 
	public static final String SERVICE_HOST_PROD = "http://portal.example";
	
	public static final String SERVICE_HOST_DEV_BERN_POLICIE = "http://203.0.113.91/policie";
	public static final String SERVICE_HOST_DEV_BERN_ROD = "http://clienta.vendor.example/rest";
	public static final String SERVICE_HOST_DEV_BERN_ROD_TEST = "http://clienta.test.vendor.example/rest";
	public static final String SERVICE_HOST_DEV_BERN_AGB = "http://clienta.vendor.example/agb";
	public static final String SERVICE_HOST_DEV_BERN_AGB_TEST = "http://clienta.test.vendor.example/agb";
	
	public static final String SERVICE_HOST_TEST_ALSO = "http://clientb.test.vendor.example/rest";
	public static final String SERVICE_HOST_PROD_ALSO = "http://clientb.vendor.example/rest";
	// **********************************************************************************************



	// *********************************** GENERAL SETTINGS ***********************************
	public static final String SERVICE_URI = "";
	// **********************************************************************************************



	// *********************************** METHOD NAMES ***********************************
	public static final String SERVICE_ACTION_CHECKAUTHHASH = "checkAuthHash";
	// **********************************************************************************************



	// *********************************** CUSTOM SETTINGS ***********************************
	public static final String CUSTOM_LOGO_URL = "LogoImageUrl";
	/**
	 * Has the same value as CUSTOM_LOGO_IMAGE_URL, so both names refer to one key wherever they
	 * are used. savePreferences skips this key in its download loop because saveLogoUrl stores it
	 * as a plain string, not as a JSON entry.
	 */
	public static final String CUSTOM_LOGO_URL_INDEX = "LogoUrl";
	public static final String CUSTOM_LOGO_IMAGE_INDEX = "Logo";
	public static final String CUSTOM_LOGO_IMAGE_URL = "LogoUrl";
	public static final String CUSTOM_BACKGROUND_IMAGE_INDEX = "Background";
	public static final String CUSTOM_BACKGROUND_IMAGE_URL = "BackgroundUrl";
	public static final String CUSTOM_CENTER_IMAGE_INDEX = "CenterImage";
	public static final String CUSTOM_CENTER_IMAGE_URL = "CenterImageUrl";
	public static final String CUSTOM_BUTTON_ERROR_IMAGE_INDEX = "ButtonError";
	public static final String CUSTOM_BUTTON_ERROR_IMAGE_URL = "ButtonErrorUrl";
	public static final String CUSTOM_BUTTON_SUCCESS_IMAGE_INDEX = "ButtonSuccess";
	public static final String CUSTOM_BUTTON_SUCCESS_IMAGE_URL = "ButtonSuccessUrl";
	public static final String CUSTOM_BUTTON_READY_IMAGE_INDEX = "ButtonReady";
	public static final String CUSTOM_BUTTON_READY_IMAGE_URL = "ButtonReadyUrl";
	public static final String CUSTOM_BUTTON_RECORD_IMAGE_INDEX = "ButtonRecord";
	public static final String CUSTOM_BUTTON_RECORD_IMAGE_URL = "ButtonRecordUrl";
	public static final String CUSTOM_BUTTON_UPLOAD_IMAGE_INDEX = "ButtonUpload";
	public static final String CUSTOM_BUTTON_UPLOAD_IMAGE_URL = "ButtonUploadUrl";
	/**
	 * Stored as an int by saveMaxNumberOfDelegatedUsers and skipped by the download loop in
	 * savePreferences.
	 */
	public static final String CUSTOM_MAX_DELEGATED_USERS_INDEX = "MaxDelegatedUsers";
	public static final String CUSTOM_MAX_DELEGATED_USERS = "MaxNumberOfDelegators";
	/**
	 * Holds the team leader string that getAllDelegateUsers puts in front of the stored users as a
	 * pseudo row.
	 */
	public static final String CUSTOM_TEAM_LEADER_INDEX = "TeamLeader";
	public static final String CUSTOM_TEAM_LEADER = "TeamLeader";
	/**
	 * Stored as an int by saveShowCases and skipped by the download loop in savePreferences.
	 */
	public static final String CUSTOM_SHOW_CASES_INDEX = "ShowCases";
	public static final String CUSTOM_SHOW_CASES = "ShowCases";
	// **********************************************************************************************



	public static final int UPLOAD_FINISHED = 1;
	public static final int UPLOAD_IN_PROGRESS = 2;
	public static final int UPLOAD_RETRY = 3;
	public static final int UPLOAD_WILL_RETRY = 4;



	/**
	 * Picks the base URL for all service calls. The Java system property cyberlink.serviceHost
	 * wins when it is set and not empty; that is how runs and tests point the app at their own
	 * server. Otherwise the debuggable flag is tested, but both branches return the same test
	 * host, so switching a build to another host means changing both assignments.
	 */
	public static String getServiceHost(Context context) {
		// The property is read on every call, so a value set at runtime takes effect on the next
		// request.
		String serviceHost = System.getProperty("cyberlink.serviceHost");

		if (serviceHost != null && !serviceHost.isEmpty()) {
			return serviceHost;
		}

		// Debug and release builds currently use the same host
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			serviceHost = SERVICE_HOST_TEST_CYBERLINK;
		}
		else {
			serviceHost = SERVICE_HOST_TEST_CYBERLINK;
		}

		return serviceHost;
	}

	/**
	 * Looks the action up in a small table and falls back to GET for any action not listed,
	 * including null, since the table has no null key. Example: "insertMessage" gives "POST",
	 * while an unlisted name such as "someAction" gives "GET".
	 */
	public static String getRequestMethod(String action) {
		String method = "GET";

		// The table is rebuilt on every call. An action that must be sent as POST has to be added
		// here, or it is sent as GET.
		HashMap<String, String> methodMap = new HashMap<String, String>();

		methodMap.put(BaseConfig.SERVICE_ACTION_CHECKAUTHHASH, "GET");
		methodMap.put("insertMessage", "POST");
		methodMap.put("getMessageList", "GET");
		methodMap.put("getSettings", "GET");
		methodMap.put("registerDevice", "GET");

		if (methodMap.containsKey(action)) {
			method = methodMap.get(action);
		}

		return method;		
	}

}
