/*
 * Runs the app's messaging requests against the server on the IntentService worker thread and
 * reports each reply to the rest of the app by broadcast. Callers use a static start helper, which
 * packs an action string and its extras into an explicit intent. onHandleIntent matches that
 * action and hands the extras to a private handler. Each handler builds a BaseQueueItem naming a
 * server action, adds a JSON string of parameters where the request has any, and sends it through
 * the BaseCommunicationIterface instance. The handler then broadcasts the BaseRequestResult under
 * the same action string it received, limited to this app's package. Intents are handled one at a
 * time in arrival order, and a handler that throws writes the stack trace to BaseLogger and sends
 * no broadcast.
 */
package com.telnolor.cyberlink.webservices;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ch.itrust.pareto.baselibrary.BaseCommunicationIterface;
import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseQueueItem;
import ch.itrust.pareto.baselibrary.BaseRequestResult;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MessagingRestService extends IntentService {

    /**
     * Each action string names a request twice: once as the intent action that routes it inside
     * onHandleIntent, and once as the action of the broadcast that carries its reply. A receiver
     * therefore registers for the same constant its caller started the request with.
     */
    public static final String ACTION_UPLOAD_MESSAGE = "com.telnolor.cyberlink.upload_message";
    public static final String ACTION_GET_ANFRAGEN_LIST = "com.telnolor.cyberlink.get_anfragen_list";
    public static final String ACTION_GET_LEADS = "com.telnolor.cyberlink.get_leads";
    public static final String ACTION_GET_NEWS = "com.telnolor.cyberlink.get_news";
    public static final String ACTION_GET_PARTNERS_MSGS_RCV_LIST = "com.telnolor.cyberlink.get_partners_msgs_rcv_lists";
    public static final String ACTION_GET_PARTNERS_MSGS_SENT_LIST = "com.telnolor.cyberlink.get_partners_msgs_sent_lists";
    public static final String ACTION_POKE_MESSAGE = "com.telnolor.cyberlink.poke_message";
    public static final String ACTION_DELETE_MESSAGE = "com.telnolor.cyberlink.delete_message";
    public static final String ACTION_GET_AUDIO = "com.telnolor.cyberlink.get_audio";
    public static final String ACTION_GET_PARTNERS = "com.telnolor.cyberlink.get_partners";
    public static final String ACTION_CHANGE_MESSAGE_STATUS = "com.telnolor.cyberlink.chenge_message_status";

    /**
     * Extra keys shared by the start helpers and onHandleIntent. A helper and the dispatch branch
     * for the same action must use the same key, or getStringExtra returns null and that null is
     * passed on to the handler.
     */
    public static final String EXTRA_PARAM_MESSAGE_TYPE = "com.telnolor.cyberlink.extra.message_type";
    public static final String EXTRA_PARAM_MESSAGE_TEXT = "com.telnolor.cyberlink.extra.message_text";
    public static final String EXTRA_PARAM_MESSAGE_ID = "com.telnolor.cyberlink.extra.message_id";
    public static final String EXTRA_PARAM_SEARCH_TERM = "com.telnolor.cyberlink.search_term";
    public static final String EXTRA_PARAM_NEW_STATUS = "com.telnolor.cyberlink.new_status";

    /**
     * IntentService requires a name, which it gives to the worker thread that runs onHandleIntent.
     */
    public MessagingRestService() {
        super("MessagingRestService");
    }

    /**
     * Starts this service to fetch the audio of the given message. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionGetAudio(Context context, String message_id) {
        // This is an explicit intent naming this class, so only this service receives it.
        // startService queues the intent behind any intent already being handled and returns
        // before the server is contacted.
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_AUDIO);
        intent.putExtra(EXTRA_PARAM_MESSAGE_ID, message_id);
        context.startService(intent);
    }

    /**
     * Queues a partner search. The term is sent as the search_term parameter, and the matches come
     * back in the ACTION_GET_PARTNERS broadcast.
     */
    public static void startActionGetPartners(Context context, String search_term) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_PARTNERS);
        intent.putExtra(EXTRA_PARAM_SEARCH_TERM, search_term);
        context.startService(intent);
    }

    /**
     * Queues a status change for one message. The requested status is sent to the server and is
     * also returned in the reply broadcast next to the response.
     */
    public static void startActionChangeMessageStatus(Context context, String message_id, String new_status) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_CHANGE_MESSAGE_STATUS);
        intent.putExtra(EXTRA_PARAM_MESSAGE_ID, message_id);
        intent.putExtra(EXTRA_PARAM_NEW_STATUS, new_status);
        context.startService(intent);
    }

    /**
     * Queues a new message for upload. Type and text become the message_type and message_text
     * parameters of the only POST request this class makes.
     */
    public static void startActionUploadMessage(Context context, String type, String text) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_UPLOAD_MESSAGE);
        intent.putExtra(EXTRA_PARAM_MESSAGE_TYPE, type);
        intent.putExtra(EXTRA_PARAM_MESSAGE_TEXT, text);
        context.startService(intent);
    }

    /**
     * The list helpers put no extras on the intent, because the server action chosen by the
     * handler alone decides what is fetched.
     */
    public static void startActionGetAnfragenList(Context context) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_ANFRAGEN_LIST);
        context.startService(intent);
    }

    /**
     * Handled as the server action getLeadsList.
     */
    public static void startActionGetLeads(Context context) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_LEADS);
        context.startService(intent);
    }

    /**
     * Handled as the server action getNewsList.
     */
    public static void startActionGetNews(Context context) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_NEWS);
        context.startService(intent);
    }

    /**
     * Handled as the server action getPartnerMessagesReceivedList.
     */
    public static void startActionGetPartnersRcvList(Context context) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_PARTNERS_MSGS_RCV_LIST);
        context.startService(intent);
    }

    /**
     * Handled as the server action getPartnerMessagesSentList.
     */
    public static void startActionGetPartnersSentList(Context context) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_GET_PARTNERS_MSGS_SENT_LIST);
        context.startService(intent);
    }

    /**
     * The list position is not sent to the server. It travels in the "pos" extra and is echoed
     * back unchanged in the reply broadcast, so the caller gets its own value back together with
     * the result.
     */
    public static void startActionPoke(Context context, String message_id, int pos) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_POKE_MESSAGE);
        intent.putExtra(EXTRA_PARAM_MESSAGE_ID, message_id);
        intent.putExtra("pos", pos);
        context.startService(intent);
    }

    /**
     * Same shape as the poke helper: message_id goes to the server, while pos only makes the round
     * trip back in the reply.
     */
    public static void startActionDelete(Context context, String message_id, int pos) {
        Intent intent = new Intent(context, MessagingRestService.class);
        intent.setAction(ACTION_DELETE_MESSAGE);
        intent.putExtra(EXTRA_PARAM_MESSAGE_ID, message_id);
        intent.putExtra("pos", pos);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread and blocks until the chosen handler's server call returns. The
     * next queued intent starts only after this one finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can deliver a null intent when it restarts the service, and in that case
        // nothing is sent.
        if (intent != null) {
            final String action = intent.getAction();
            // Each comparison is written as constant.equals(action), so a null action matches no
            // branch. An action that matches nothing is dropped without a request or a reply.
            if (ACTION_UPLOAD_MESSAGE.equals(action)) {
                final String type = intent.getStringExtra(EXTRA_PARAM_MESSAGE_TYPE);
                final String text = intent.getStringExtra(EXTRA_PARAM_MESSAGE_TEXT);
                handleActionUploadMessage(type, text);
            } else if (ACTION_GET_ANFRAGEN_LIST.equals(action)) {
                handleActionGetAnfragenList();
            } else if (ACTION_GET_LEADS.equals(action)) {
                handleActionGetLeads();
            } else if (ACTION_GET_NEWS.equals(action)) {
                handleActionGetNews();
            } else if (ACTION_GET_PARTNERS_MSGS_RCV_LIST.equals(action)) {
                handleActionGetPartnersRcvList();
            } else if (ACTION_GET_PARTNERS_MSGS_SENT_LIST.equals(action)) {
                handleActionGetPartnersSentList();
            } else if (ACTION_POKE_MESSAGE.equals(action)) {
                final String message_id = intent.getStringExtra(EXTRA_PARAM_MESSAGE_ID);
                // If the "pos" extra is missing, it reads as 0, and that 0 is what the reply
                // echoes.
                final int pos = intent.getIntExtra("pos", 0);
                handleActionPokeMessage(message_id, pos);
            } else if (ACTION_DELETE_MESSAGE.equals(action)) {
                final String message_id = intent.getStringExtra(EXTRA_PARAM_MESSAGE_ID);
                final int pos = intent.getIntExtra("pos", 0);
                handleActionDeleteMessage(message_id, pos);
            } else if (ACTION_GET_AUDIO.equals(action)) {
                final String message_id = intent.getStringExtra(EXTRA_PARAM_MESSAGE_ID);
                handleActionGetAudio(message_id);
            } else if (ACTION_GET_PARTNERS.equals(action)) {
                final String search_term = intent.getStringExtra(EXTRA_PARAM_SEARCH_TERM);
                handleActionGetPartners(search_term);
            } else if (ACTION_CHANGE_MESSAGE_STATUS.equals(action)) {
                final String message_id = intent.getStringExtra(EXTRA_PARAM_MESSAGE_ID);
                final String new_status = intent.getStringExtra(EXTRA_PARAM_NEW_STATUS);
                handleActionChangeMessageStatus(message_id, new_status);
            }
        }
    }

    /**
     * Parameters are built first. Android's JSONObject.put with a null value removes the key, so a
     * null search term sends "{}" as the parameters instead of a null field.
     */
    private void handleActionGetPartners(String search_term) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("search_term", search_term);

            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getPartners");
            queueItem.setActionParameters(additionalData.toString());
            // getRequest runs synchronously on this worker thread, and its result is used
            // directly. Every request in this class passes false as the second argument.
            BaseRequestResult result = comm.getRequest(queueItem, false);

            // The reply reuses the request's action string, and setPackage keeps the broadcast
            // inside this app.
            Intent intent = new Intent(ACTION_GET_PARTNERS);
            intent.setPackage(getPackageName());
            // The whole BaseRequestResult goes into the "response" extra, so the receiver gets it
            // as an object and does not re-parse it from a string.
            intent.putExtra("response", result);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            // Any exception ends here, including a JSONException from put or a failure in the
            // request. The stack trace is rendered into a string and written through BaseLogger
            // together with the localized message. No broadcast is sent, so a failed request
            // produces no reply at all.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }
    }

    /**
     * Sends message_id and new_status as the setMessageStatus parameters. Either key is left out
     * of the JSON when its value is null.
     */
    private void handleActionChangeMessageStatus(String message_id, String new_status) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("message_id", message_id);
            additionalData.put("new_status", new_status);

            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("setMessageStatus");
            queueItem.setActionParameters(additionalData.toString());
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_CHANGE_MESSAGE_STATUS);
            intent.setPackage(getPackageName());
            intent.putExtra("response", result);
            // new_status is echoed in the broadcast beside the response, so the receiver has the
            // requested value without reading it from the result.
            intent.putExtra("new_status", new_status);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }
    }

    /**
     * Fetches the list through the server action getAnfragenList. No parameters are set on the
     * queue item.
     */
    private void handleActionGetAnfragenList() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getAnfragenList");

            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_GET_ANFRAGEN_LIST);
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
     * Leads list through getLeadsList. There are no parameters, and the reply carries only the
     * response.
     */
    private void handleActionGetLeads() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getLeadsList");
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_GET_LEADS);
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
     * News list through getNewsList, with no parameters.
     */
    private void handleActionGetNews() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getNewsList");
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_GET_NEWS);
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
     * Received partner messages through getPartnerMessagesReceivedList, with no parameters.
     */
    private void handleActionGetPartnersRcvList() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getPartnerMessagesReceivedList");
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_GET_PARTNERS_MSGS_RCV_LIST);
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
     * Sent partner messages through getPartnerMessagesSentList, with no parameters.
     */
    private void handleActionGetPartnersSentList() {
        try {
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getPartnerMessagesSentList");
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_GET_PARTNERS_MSGS_SENT_LIST);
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
     * Server action poke, with message_id as its only parameter. For example, an id of "42" is
     * sent as {"message_id":"42"}.
     */
    private void handleActionPokeMessage(String message_id, int pos) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("message_id", message_id);

            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("poke");
            queueItem.setActionParameters(additionalData.toString());
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_POKE_MESSAGE);
            intent.setPackage(getPackageName());
            intent.putExtra("response", result);
            // pos is added only to the reply. It holds the value from the start helper, or 0 when
            // that extra was missing.
            intent.putExtra("pos", pos);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }

    }

    /**
     * Server action deleteMessage. Like poke, it sends message_id and echoes pos back in the
     * reply.
     */
    private void handleActionDeleteMessage(String message_id, int pos) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("message_id", message_id);
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("deleteMessage");
            queueItem.setActionParameters(additionalData.toString());
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_DELETE_MESSAGE);
            intent.setPackage(getPackageName());
            intent.putExtra("response", result);
            intent.putExtra("pos", pos);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
        }

    }

    /**
     * Server action getAudio for one message_id. The id is not put in the reply broadcast, which
     * carries only the response.
     */
    private void handleActionGetAudio(String message_id) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("message_id", message_id);
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("getAudio");
            queueItem.setActionParameters(additionalData.toString());
            BaseRequestResult result = comm.getRequest(queueItem, false);

            Intent intent = new Intent(ACTION_GET_AUDIO);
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
     * Server action insertAnfragenMessage, with message_type and message_text as parameters.
     */
    private void handleActionUploadMessage(String type, String text) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("message_type", type);
            additionalData.put("message_text", text);
            BaseCommunicationIterface comm = BaseCommunicationIterface.getInstance(getApplicationContext());
            BaseQueueItem queueItem = new BaseQueueItem();
            queueItem.setAction("insertAnfragenMessage");
            queueItem.setActionParameters(additionalData.toString());
            // This is the only handler in the class that uses postRequest; every other handler
            // uses getRequest.
            BaseRequestResult result = comm.postRequest(queueItem, false);

            Intent intent = new Intent(ACTION_UPLOAD_MESSAGE);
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
