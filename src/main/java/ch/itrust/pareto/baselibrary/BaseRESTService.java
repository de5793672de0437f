/*
 * Runs network requests on the single worker thread of an IntentService and reports their results
 * by broadcast. The static startAction methods build an intent aimed at this service with one of
 * the action strings and any extras, then start the service; intents are handled one at a time in
 * arrival order. onHandleIntent acts only on the upload and info-package actions. For those it
 * reads the parcelled BaseQueueItem, posts it through BaseCommunicationIterface and broadcasts the
 * BaseRequestResult under the same action string. Intents with other actions reach the service but
 * do nothing in onHandleIntent.
 */
package ch.itrust.pareto.baselibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class BaseRESTService extends IntentService {
    /**
     * These strings serve as the actions that start this service; the two upload actions also name
     * the broadcasts that carry results, so receivers must use the same strings.
     */
    public static final String ACTION_CHECK_LOGIN = "com.example.pareto.action.CHECK_LOGIN";
    public static final String ACTION_CHECK_SETTINGS = "com.example.pareto.action.CHECK_SETTINGS";
    public static final String ACTION_GET_MESSAGE_LIST = "com.example.pareto.action.GET_MESSAGE_LIST";
    public static final String ACTION_REGISTER_DEVICE = "com.telnolor.pareto.REGISTER_DEVICE_FOR_GCM";
    public static final String ACTION_UPLOAD_QUEUEITEM = "com.telnolor.pareto.UPLOAD_QUEUE_ITEM";
    public static final String ACTION_SEND_INFO_PACKAGES = "com.telnolor.cyberlink.send_info_packages";
    public static final String ACTION_UPDATE_TASKLIST = "com.telnolor.pareto.UPDATE_TASKLIST";
    public static final String ACTION_POKE = "com.telnolor.pareto.POKE";
    private static final String EXTRA_PARAM1 = "com.example.pareto.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.example.pareto.extra.PARAM2";

    /**
     * Starts this service with the check login action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCheckLogin(Context context) {
        BaseLogger.getInstance(context).writeToLog("Start REST check login");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_CHECK_LOGIN);

        context.startService(intent);
    }

    public static void startActionCheckSettings(Context context) {
        BaseLogger.getInstance(context).writeToLog("Start REST check settings");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_CHECK_SETTINGS);

        context.startService(intent);
    }

    public static void startActionGetMessageList(Context context) {
        BaseLogger.getInstance(context).writeToLog("Start REST get message list");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_GET_MESSAGE_LIST);

        context.startService(intent);
    }

    public static void startActionRegisterDevice(Context context, String regId) {
        BaseLogger.getInstance(context).writeToLog("Start REST register device");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_REGISTER_DEVICE);
        // The registration id is passed under the extra key regId.
        intent.putExtra("regId", regId);

        context.startService(intent);
    }

    public static void startActionUploadQueueItem(Context context, BaseQueueItem queueItem) {
        BaseLogger.getInstance(context).writeToLog("Start REST uplaod queue item");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_UPLOAD_QUEUEITEM);
        // The item travels as a Parcelable, so only the fields its writeToParcel writes arrive:
        // id, date, action, actionParameters and filePath, not its list of added files.
        intent.putExtra("queueItem", queueItem);

        context.startService(intent);
    }
    /**
     * Same as startActionUploadQueueItem, but the info-package action sends the item to
     * handleActionUploadInfos and the result comes back under that action.
     */
    public static void startActionUploadInfos(Context context, BaseQueueItem queueItem) {
        BaseLogger.getInstance(context).writeToLog("Start REST uplaod queue item");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_SEND_INFO_PACKAGES);
        intent.putExtra("queueItem", queueItem);

        context.startService(intent);
    }

    public static void startActionUpdateTaskList(Context context) {
        BaseLogger.getInstance(context).writeToLog("Start REST update task list");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_UPDATE_TASKLIST);

        context.startService(intent);
    }
    public static void startActionPoke(Context context, int messageId) {
        BaseLogger.getInstance(context).writeToLog("Start REST register device");
        Intent intent = new Intent(context, BaseRESTService.class);
        intent.setAction(ACTION_POKE);
        // messageId is stored as an int extra.
        intent.putExtra("messageId", messageId);

        context.startService(intent);
    }

    public BaseRESTService() {
        // The name passed to the superclass names the worker thread.
        super("RESTService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Only the two actions below are matched; every other action falls through without
            // work.
            final String action = intent.getAction();
            if (ACTION_UPLOAD_QUEUEITEM.equals(action)) {
                // Rebuilt through BaseQueueItem.CREATOR; this gives null if the intent has no
                // queueItem extra.
                final BaseQueueItem queueItem = intent.getParcelableExtra("queueItem");
                handleActionUpload(queueItem);
            }
            else if (ACTION_SEND_INFO_PACKAGES.equals(action)){
                final BaseQueueItem queueItem = intent.getParcelableExtra("queueItem");
                handleActionUploadInfos(queueItem);
            }
        }
    }

    /**
     * Upload the queue item in the background thread and broadcast the result.
     */
    private void handleActionUpload(BaseQueueItem queueItem) {
        // The post blocks this worker thread, not the caller; its BaseRequestResult is parcelled
        // into the broadcast below.
        BaseRequestResult uploadStatus = BaseCommunicationIterface.getInstance(getApplicationContext()).postRequest(queueItem, false);

        // Return upload status via BroadcastReceiver
        Intent intent = new Intent(ACTION_UPLOAD_QUEUEITEM);
        // Receivers registered for this action read the result from the extra status.
        intent.putExtra("status", uploadStatus);
        getApplicationContext().sendBroadcast(intent);
    }
    /**
     * Follows handleActionUpload, but the result goes out under ACTION_SEND_INFO_PACKAGES, so
     * listeners can tell the two kinds of result apart.
     */
    private void handleActionUploadInfos(BaseQueueItem queueItem) {
        BaseRequestResult uploadStatus = BaseCommunicationIterface.getInstance(getApplicationContext()).postRequest(queueItem, false);

        // Return upload status via BroadcastReceiver
        Intent intent = new Intent(ACTION_SEND_INFO_PACKAGES);
        intent.putExtra("status", uploadStatus);
        getApplicationContext().sendBroadcast(intent);
    }
}
