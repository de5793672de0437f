/*
 * Takes the results of server requests that arrive as broadcast intents, first hands the
 * "response" result to Utils.processStatus and logs it, then branches on the intent action. Upload
 * and info-package results go back to MainActivity. List actions close the loading dialog of the
 * matching fragment, found by its tag, then on success rebuild a local data source from the JSON
 * and ask that fragment to reload from storage if it is still visible. Status-change, poke and
 * delete results update the visible fragment directly. The branches cast the context to
 * MainActivity, and an intent without extras ends in an error alert.
 */
package com.telnolor.cyberlink.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseRequestResult;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.fragments.AnfragenDetailsFragment;
import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.fragments.LeadsFragment;
import com.telnolor.cyberlink.fragments.NewsFragment;
import com.telnolor.cyberlink.fragments.PartnerFragment;
import com.telnolor.cyberlink.fragments.PartnersMsgsFragment;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.utils.NewsDataSource;
import com.telnolor.cyberlink.utils.PartnersDataSource;
import com.telnolor.cyberlink.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Handles server responses delivered as broadcasts, dispatched by intent action
public class MessagingReceiver extends BroadcastReceiver {
    /**
     * Each branch copies json, message and status out of its BaseRequestResult and keeps "", 0 and
     * 0 when the extra is missing. For example, a missing result gives message 0, which fails
     * every message == 200 test, so storage and screen stay untouched.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents that carry extras reach the action dispatch; a null intent or one without
        // extras goes to the error alert at the bottom.
        if (intent != null && intent.getExtras()!=null) {
            // Any exception in this first step, which runs for every action, is written to the log
            // with its stack trace instead of escaping, so the action dispatch below still runs.
            try {
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                Utils.processStatus(context, res);
                BaseLogger.getInstance(null).writeToLog("Response" + res.json);

            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString(); // stack trace
                BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\n"
                        + "StackTrace:\n" + exceptionAsString); // error message
            }


            // Actions are compared one after another. An action that matches none of them gets
            // only the processing above and no further handling.
            if (intent.getAction().equals("com.telnolor.pareto.UPLOAD_QUEUE_ITEM")) {

                // Upload results are read from the "status" extra, not "response". Only a success
                // status together with UPLOAD_MESSAGE_SUCCESS reaches MainActivity.updateOnFinish.
                BaseRequestResult res = (BaseRequestResult) intent.getExtras().get("status");
                String json = "";
                int message = 0;
                int status = 0;
                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }

                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == Constants.UPLOAD_MESSAGE_SUCCESS) {
                    ((MainActivity) context).updateOnFinish(res);
                }

            } else if (intent.getAction().equals("com.telnolor.cyberlink.send_info_packages")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                // Info-package results also come under the "status" extra.
                BaseRequestResult res = intent.getExtras().getParcelable("status");
                String json = "";
                int message = 0;
                int status = 0;
                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                // MainActivity.updateOnFinishInfo is called for a success status with
                // UPLOAD_MESSAGE_SUCCESS and also for an error status. A success with any other
                // message, or any other status, gets no call. Exceptions are ignored only in the
                // success call.
                if(status==Constants.RESPONSE_STATUS_SUCCESS){
                    if (message == Constants.UPLOAD_MESSAGE_SUCCESS) {
                        try {
                            ((MainActivity) context).updateOnFinishInfo(res);
                        } catch (Exception e) {

                        }
                    }
                }else if(status==Constants.RESPONSE_STATUS_ERROR){
                    ((MainActivity) context).updateOnFinishInfo(res);
                }

            } else if (intent.getAction().equals("com.telnolor.cyberlink.get_anfragen_list")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                // List results are read from the "response" extra, the same one handed to
                // Utils.processStatus above.
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                String json = "";
                int message = 0;
                int status = 0;

                // The loading dialog is closed before the status is checked, so it also goes away
                // on failed responses. This needs the fragment to be attached under the tag
                // "anfragen" and to be visible.
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                if(f!=null && f instanceof AnfragenFragment && f.isVisible()){
                    ((AnfragenFragment) f).closeRingProgressDialog();
                }

                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                // Only a success status with message 200 touches storage. Any other pair leaves
                // the stored rows and the screen as they were.
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                    //ok
                    try {

                        // A body of exactly "[]" skips the sync, so the stored rows are kept. Any
                        // other body must be an object whose "list" field is an array; otherwise
                        // parsing throws and the catch below also skips the reload.
                        if(json!=null && !json.equalsIgnoreCase("[]")){
                            JSONObject respJson= new JSONObject(json);
                            JSONArray messages = respJson.getJSONArray("list");
                            MessageDataSource rdSource = new MessageDataSource(context.getApplicationContext());
                            // All three steps run on one opened source, which is closed
                            // afterwards: resetUpdatedAnfragenMessage comes first, then
                            // updateMessageAnfragen for each entry in array order, then
                            // removeNotUpdatedAnfragenMessage after the last entry.
                            rdSource.open();
                            rdSource.resetUpdatedAnfragenMessage();
                            for (int ii =0; ii<messages.length(); ii++) {
                                JSONObject object = messages.getJSONObject(ii);
                                rdSource.updateMessageAnfragen(object);
                            }
                            rdSource.removeNotUpdatedAnfragenMessage();
                            rdSource.close();
                        }

                        // The fragment is looked up again after the sync and reloaded from storage
                        // only if it is still visible. An exception anywhere in this try block,
                        // including one from the reload, is caught without being logged.
                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                        if(fragment!=null && fragment instanceof AnfragenFragment && fragment.isVisible()){
                            ((AnfragenFragment) fragment).loadMessages();
                        }
                    } catch (Exception ex) {

                    }
                }


            }else if (intent.getAction().equals("com.telnolor.cyberlink.get_leads")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                String json = "";
                int message = 0;
                int status = 0;

                // Leads use the tag "leads". The flow is the same as for the anfragen list.
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("leads");
                if(f!=null && f instanceof LeadsFragment && f.isVisible()){
                    ((LeadsFragment) f).closeRingProgressDialog();
                }

                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                    //ok
                    try {

                        if(json!=null && !json.equalsIgnoreCase("[]")){
                            JSONObject respJson= new JSONObject(json);
                            JSONArray messages = respJson.getJSONArray("list");
                            MessageDataSource rdSource = new MessageDataSource(context.getApplicationContext());
                            rdSource.open();
                            // Leads go through the lead-specific reset and remove calls, with the
                            // general updateMessage for each entry in between.
                            rdSource.resetUpdatedLeadMessage();
                            for (int ii =0; ii<messages.length(); ii++) {
                                JSONObject object = messages.getJSONObject(ii);
                                rdSource.updateMessage(object);
                            }
                            rdSource.removeNotUpdatedLeadMessage();
                            rdSource.close();
                        }

                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("leads");
                        if(fragment!=null && fragment instanceof LeadsFragment && fragment.isVisible()){
                            ((LeadsFragment) fragment).loadMessages();
                        }
                    } catch (Exception ex) {

                    }
                }


            }else if (intent.getAction().equals("com.telnolor.cyberlink.get_news")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                String json = "";
                int message = 0;
                int status = 0;

                // News uses the tag "news", and its dialog is closed before the status is checked,
                // as in the other list branches.
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("news");
                if(f!=null && f instanceof NewsFragment && f.isVisible()){
                    ((NewsFragment) f).closeRingProgressDialog();
                }

                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                    //ok
                    try {

                        if(json!=null){
                            // Unlike the other lists, the news body is a top-level JSON array, not
                            // an object with a "list" field, so "[]" is an empty list that removes
                            // all stored news.
                            JSONArray messages =  new JSONArray(json);
                            // NewsDataSource follows the same order as the message lists: reset,
                            // then updateNews for each entry, then removal.
                            NewsDataSource rdSource = new NewsDataSource(context.getApplicationContext());
                            rdSource.open();
                            rdSource.resetUpdatedNews();
                            for (int ii =0; ii<messages.length(); ii++) {
                                JSONObject object = messages.getJSONObject(ii);
                                rdSource.updateNews(object);
                            }
                            rdSource.removeNotUpdatedNews();
                            rdSource.close();

                        }

                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("news");
                        if(fragment!=null && fragment instanceof NewsFragment && fragment.isVisible()){
                            ((NewsFragment) fragment).loadNews();
                        }
                    } catch (Exception ex) {

                    }
                }


            }else if (intent.getAction().equals("com.telnolor.cyberlink.get_partners_msgs_rcv_lists")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                String json = "";
                int message = 0;
                int status = 0;

                // Received and sent partner messages share the tag "partners_msgs", so either
                // response closes the dialog of the same fragment.
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
                if(f!=null && f instanceof PartnersMsgsFragment && f.isVisible()){
                    ((PartnersMsgsFragment) f).closeRingProgressDialog();
                }

                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                    //ok
                    try {

                        if(json!=null && !json.equalsIgnoreCase("[]")){
                            JSONObject respJson= new JSONObject(json);
                            JSONArray messages = respJson.getJSONArray("list");
                            MessageDataSource rdSource = new MessageDataSource(context.getApplicationContext());
                            rdSource.open();
                            // Received partner messages use their own reset and remove calls
                            // around the same updateMessage that leads use.
                            rdSource.resetUpdatedPartnerRcvMessage();
                            for (int ii =0; ii<messages.length(); ii++) {
                                JSONObject object = messages.getJSONObject(ii);
                                rdSource.updateMessage(object);
                            }
                            rdSource.removeNotUpdatedPartnerRcvMessage();
                            rdSource.close();
                        }

                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
                        // The received list is reloaded only when the fragment's "isSent" argument
                        // is false. Bundle.getBoolean also returns false when that key is absent.
                        if(fragment!=null && fragment instanceof PartnersMsgsFragment && fragment.isVisible() && !fragment.getArguments().getBoolean("isSent")){
                            ((PartnersMsgsFragment) fragment).loadMessagesRcv();
                        }
                    } catch (Exception ex) {

                    }
                }


            }else if (intent.getAction().equals("com.telnolor.cyberlink.get_partners_msgs_sent_lists")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                String json = "";
                int message = 0;
                int status = 0;
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
                if(f!=null && f instanceof PartnersMsgsFragment && f.isVisible()){
                    ((PartnersMsgsFragment) f).closeRingProgressDialog();
                }

                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                    //ok
                    try {

                        if(json!=null && !json.equalsIgnoreCase("[]")){
                            JSONObject respJson= new JSONObject(json);
                            JSONArray messages = respJson.getJSONArray("list");
                            MessageDataSource rdSource = new MessageDataSource(context.getApplicationContext());
                            rdSource.open();
                            // Sent partner messages use the partner-sent reset and remove calls
                            // around the same updateMessage.
                            rdSource.resetUpdatedPartnerSentMessage();
                            for (int ii =0; ii<messages.length(); ii++) {
                                JSONObject object = messages.getJSONObject(ii);
                                rdSource.updateMessage(object);
                            }
                            rdSource.removeNotUpdatedPartnerSentMessage();
                            rdSource.close();
                        }
                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
                        // Unlike the received branch, this reload does not look at the "isSent"
                        // argument.
                        if(fragment!=null && fragment instanceof PartnersMsgsFragment && fragment.isVisible()){
                            ((PartnersMsgsFragment) fragment).loadMessagesSent();
                        }
                    } catch (Exception ex) {

                    }
                }
            }else if (intent.getAction().equals("com.telnolor.cyberlink.get_partners")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                String json = "";
                int message = 0;
                int status = 0;

                // Partners use the tag "partner", and their body is an object that holds both a
                // flag and the list.
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partner");
                if(f!=null && f instanceof PartnerFragment && f.isVisible()){
                    ((PartnerFragment) f).closeRingProgressDialog();
                }

                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                    //ok
                    try {

                        if(json!=null && !json.equalsIgnoreCase("[]")){
                            JSONObject obj = new JSONObject(json);

                            // optInt gives 0 when "can_send_leads" is missing. The value is stored
                            // in DataCache before the list is parsed, so it is kept even if
                            // parsing the list then fails.
                            int canSendLeads = obj.optInt("can_send_leads");
                            DataCache.setCanSendLeads(((MainActivity) context).app.getApplicationContext(), canSendLeads);

                            // The list is read with optString and parsed again as an array. A
                            // missing "list" yields "", and new JSONArray("") throws, which the
                            // catch turns into no sync and no reload.
                            JSONArray respJson = new JSONArray(obj.optString("list"));
                            PartnersDataSource rdSource = new PartnersDataSource(context.getApplicationContext());
                            rdSource.open();
                            rdSource.resetUpdatedPartners();
                            for (int ii =0; ii<respJson.length(); ii++) {
                                JSONObject object = respJson.getJSONObject(ii);
                                rdSource.updatePartners(object);
                            }
                            rdSource.removeNotUpdatedPartners();
                            rdSource.close();
                        }

                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partner");
                        if(fragment!=null && fragment instanceof PartnerFragment && fragment.isVisible()){
                            ((PartnerFragment) fragment).loadPartners();
                        }
                    } catch (Exception ex) {

                    }
                }
            }else if (intent.getAction().equals("com.telnolor.cyberlink.chenge_message_status")) {
                BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
                BaseRequestResult res = intent.getExtras().getParcelable("response");
                // new_status comes from the intent itself, not from the server response, and is
                // what the detail fragment shows once the change succeeds.
                String new_status = intent.getExtras().getString("new_status");
                String json = "";
                int message = 0;
                int status = 0;
                // The dialog of the fragment under "anfragen_details" is closed first. The same
                // reference, not a fresh lookup, is reused for the status update below.
                Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen_details");
                if(f!=null && f instanceof AnfragenDetailsFragment && f.isVisible()){
                    ((AnfragenDetailsFragment) f).closeRingProgressDialog();
                }
                if (res != null) {
                    json = res.json;
                    message = res.message;
                    status = res.status;
                }
                try {
                    // The change counts as done only for a success status with message 220.
                    if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 220) {
                        if(f!=null && f instanceof AnfragenDetailsFragment && f.isVisible()){
                            ((AnfragenDetailsFragment) f).updateStatusBubbles(new_status);
                        }
                    }
                } catch (Exception ex) {

                }

        }else if (intent.getAction().equals("com.telnolor.cyberlink.get_audio")) {
            BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
            BaseRequestResult res = intent.getExtras().getParcelable("response");
            String json = "";
            int message = 0;
            int status = 0;

            if (res != null) {
                json = res.json;
                message = res.message;
                status = res.status;
            }
            if (status == Constants.RESPONSE_STATUS_SUCCESS && message == 200) {
                //ok
                try {

                    // Each entry of the "list" array becomes a Message built from its JSON object.
                    // A body of "[]" leaves the list empty.
                    ArrayList<Message> msgs = new ArrayList<>();

                    if(json!=null && !json.equalsIgnoreCase("[]")){
                        JSONObject respJson= new JSONObject(json);
                        JSONArray messages = respJson.getJSONArray("list");

                        for (int ii =0; ii<messages.length(); ii++) {
                            JSONObject object = messages.getJSONObject(ii);
                            Message msg = new Message(object);

                            msgs.add(msg);
                        }


                    }

                    Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                    if (fragment != null && fragment instanceof AnfragenFragment && fragment.isVisible()) {
                    }
                } catch (Exception ex) {

                }
            }
        }else if (intent.getAction().equals("com.telnolor.cyberlink.poke_message")) {
            BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
            BaseRequestResult res = intent.getExtras().getParcelable("response");
            // The list position comes from the intent, with 0 when "pos" is absent, and is passed
            // unchanged to whichever fragment is updated.
            int poslast =intent.getExtras().getInt("pos", 0);
            String json = "";
            int message = 0;
            int status = 0;

            // Pokes can come from either the anfragen list or the partner messages screen. Both
            // fragments have their dialogs closed, and each one that is visible is updated with
            // the same position.
            Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
            if(f!=null && f instanceof AnfragenFragment && f.isVisible()){
                ((AnfragenFragment) f).closeRingProgressDialog();
            }
            Fragment fMsgs = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
            if(fMsgs!=null && fMsgs instanceof PartnersMsgsFragment && fMsgs.isVisible()){
                ((PartnersMsgsFragment) fMsgs).closeRingProgressDialog();
            }

            if (res != null) {
                json = res.json;
                message = res.message;
                status = res.status;
            }
            try {

                // Only a success status with Constants.POKE_SUCCESS sets the poke icon. fMsgs is
                // the reference found above and is not looked up again.
                if (status == Constants.RESPONSE_STATUS_SUCCESS && message == Constants.POKE_SUCCESS) {
                    Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                    if (fragment != null && fragment instanceof AnfragenFragment && fragment.isVisible()) {
                        ((AnfragenFragment) fragment).setPokeIcon(poslast);
                    }
                    if (fMsgs != null && fMsgs instanceof PartnersMsgsFragment && fMsgs.isVisible()) {
                        ((PartnersMsgsFragment) fMsgs).setPokeIcon(poslast);
                    }
                }
            } catch (Exception ex) {

            }
        }else if (intent.getAction().equals("com.telnolor.cyberlink.delete_message")) {
        BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");
        BaseRequestResult res = intent.getExtras().getParcelable("response");
        // The position defaults to 0 when "pos" is absent, as in the poke branch.
        int poslast =intent.getExtras().getInt("pos", 0);
        String json = "";
        int message = 0;
        int status = 0;

            // Delete, like poke, closes the dialogs of both the anfragen list and the partner
            // messages screen before looking at the result.
            Fragment fragmentProgress = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
            if(fragmentProgress!=null && fragmentProgress instanceof AnfragenFragment && fragmentProgress.isVisible()){
                ((AnfragenFragment) fragmentProgress).closeRingProgressDialog();
            }
            Fragment fMsgs = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
            if(fMsgs!=null && fMsgs instanceof PartnersMsgsFragment && fMsgs.isVisible()){
                ((PartnersMsgsFragment) fMsgs).closeRingProgressDialog();
            }

        if (res != null) {
            json = res.json;
            message = res.message;
            status = res.status;
        }
        try {

            // Only a success status with Constants.DELETE_SUCCESS removes the row at that position
            // from the visible lists. Other results only close the dialogs.
            if (status == Constants.RESPONSE_STATUS_SUCCESS && message == Constants.DELETE_SUCCESS) {
                Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                if (fragment != null && fragment instanceof AnfragenFragment && fragment.isVisible()) {
                    ((AnfragenFragment) fragment).updateListAfterDelete(poslast);
                }
                if (fMsgs != null && fMsgs instanceof PartnersMsgsFragment && fMsgs.isVisible()) {
                    ((PartnersMsgsFragment) fMsgs).updateListAfterDelete(poslast);
                }
            }
        } catch (Exception ex) {

        }
    }


        } else {

            //==> Error
            Fragment fragmentProgress = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
            // Only the anfragen fragment's dialog is closed here, not the dialogs of the other
            // list screens.
            if(fragmentProgress!=null && fragmentProgress instanceof AnfragenFragment && fragmentProgress.isVisible()){
                ((AnfragenFragment) fragmentProgress).closeRingProgressDialog();
            }

            // Shows an OK alert saying there is no internet connection or the server does not
            // respond. The context has to be a MainActivity for this cast to succeed.
            Utils.getAlertDialogWithOkButton((MainActivity) context, "", "Keine Internetverbindung oder der Server reagiert nicht.", "").show();

        }
    }
}
