/*
 * Runs the login check, the settings fetch and device registration against the server on the
 * IntentService worker thread, and reports each reply by broadcast. A static helper starts the
 * service with an action string, and onHandleIntent picks the matching handler. The handler sends
 * a BaseQueueItem through BaseCommunicationIterface.getRequest, logs result.json under the tag
 * RESPONSE, and broadcasts the result within this package under the same action string. Caught
 * failures are written to BaseLogger and produce no broadcast.
 */
package com.telnolor.cyberlink.webservices;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.itrust.pareto.baselibrary.BaseCommunicationIterface;
import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseQueueItem;
import ch.itrust.pareto.baselibrary.BaseRequestResult;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SettingsRestService extends IntentService {

    /**
     * Each constant is both the intent action routed by onHandleIntent and the action of the reply
     * broadcast.
     */
    public static final String ACTION_REGISTER_DEVICE = "com.telnolor.cyberlink.register.device";
    public static final String ACTION_CHECK_LOGIN = "com.telnolor.cyberlink.check.login";
    public static final String ACTION_GET_SETTINGS = "com.telnolor.cyberlink.get.settings";

    /**
     * Extra keys written by startActionRegisterDevice and read back in onHandleIntent. Only the
     * register action carries extras.
     */
    public static final String EXTRA_PARAM_REGISTER_ID = "com.telnolor.cyberlink.extra.reg_id";
    public static final String EXTRA_PARAM_NOTIFICATION = "com.telnolor.cyberlink.extra.notifications";


    /**
     * The name is given to the IntentService worker thread.
     */
    public SettingsRestService() {
        super("SettingsRestService");
    }

    /**
     * Starts this service to check the login on the server. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCheckLogin(Context context) {
        // startService queues this intent behind any intent the service is already handling and
        // returns at once.
        Intent intent = new Intent(context, SettingsRestService.class);
        intent.setAction(ACTION_CHECK_LOGIN);
        context.startService(intent);
    }

    public static void startActionGetSettings(Context context) {
        Intent intent = new Intent(context, SettingsRestService.class);
        intent.setAction(ACTION_GET_SETTINGS);
        context.startService(intent);
    }

    /**
     * Both values are passed as strings. notifs ends up nested as
     * notifications.notification_status in the request.
     */
    public static void startActionRegisterDevice(Context context, String reg_id, String notifs) {
        Intent intent = new Intent(context, SettingsRestService.class);
        intent.setAction(ACTION_REGISTER_DEVICE);
        intent.putExtra(EXTRA_PARAM_REGISTER_ID, reg_id);
        intent.putExtra(EXTRA_PARAM_NOTIFICATION, notifs);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // A null or unmatched action falls through with no request and no reply.
            if (ACTION_CHECK_LOGIN.equals(action)) {
                handleActionCheckLogin();
            } else if (ACTION_GET_SETTINGS.equals(action)) {
                handleActionGetSettings();
            } else if (ACTION_REGISTER_DEVICE.equals(action)) {
                final String reg_id = intent.getStringExtra(EXTRA_PARAM_REGISTER_ID);
                final String notifs = intent.getStringExtra(EXTRA_PARAM_NOTIFICATION);
                handleActionRegisterDevice(reg_id, notifs);
            }
        }
    }

    private void handleActionRegisterDevice(String reg_id, String notifs) {
        try {
            // Builds nested parameters. For example, reg_id "r1" and notifs "on" give
            // {"regid":"r1","notifications":{"notification_status":"on"}}. A null notifs leaves
            // the inner object as {}.
            JSONObject registrationData = new JSONObject();
            registrationData.put("regid", reg_id);
            JSONObject obj = new JSONObject();
            obj.put("notification_status", notifs);
            registrationData.put("notifications", obj);

            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("registerDevice");
            queueItem.setActionParameters(registrationData.toString());
            BaseRequestResult result = comm.getRequest(queueItem, false);
            // result.json is read for the log line before the broadcast is sent.
            Log.i("RESPONSE", "Server answer : " + result.json);

            Intent intent = new Intent(ACTION_REGISTER_DEVICE);
            intent.setPackage(getPackageName());
            intent.putExtra("response", result);
            getApplicationContext().sendBroadcast(intent);
        } catch (JSONException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }
    }

    /**
     * Server action checkLogin, with no parameters. The caller learns the outcome only from the
     * ACTION_CHECK_LOGIN broadcast, because a caught failure sends none.
     */
    private void handleActionCheckLogin() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("checkLogin");

            BaseRequestResult result = comm.getRequest(queueItem, false);
            Log.i("RESPONSE", "Server answer : " + result.json);

            Intent intent = new Intent(ACTION_CHECK_LOGIN);
            intent.setPackage(getPackageName());
            intent.putExtra("response", result);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }
    }

    /**
     * Server action getSettings, with no parameters. The settings come back inside the "response"
     * extra of the ACTION_GET_SETTINGS broadcast.
     */
    private void handleActionGetSettings() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getSettings");

            BaseRequestResult result = comm.getRequest(queueItem, false);
            Log.i("RESPONSE", "Server answer : " + result.json);

            Intent intent = new Intent(ACTION_GET_SETTINGS);
            intent.setPackage(getPackageName());
            intent.putExtra("response", result);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }
    }

}
