/*
 * Records a voice message for one request type or partner and queues it for upload. The type, the
 * optional partner and the lead flag come from the arguments, and the type sets the title and the
 * recording background. Taps on the record image toggle the recorder held by MainActivity, and a
 * finished recording is stored on the activity as voiceMsgForUpload. queueVoiceMessage then turns
 * the type, the typed text and the sound file into a zipped BaseQueueItem. It adds the item to the
 * activity's queue, flushes the queue and resets the form after a delay.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseQueueItem;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.Partners;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class SendenMessageFragment extends Fragment
{
    public EditText msgEdit;
    public Button sendenBtn;
    protected AlertDialog cancelDialog = null;
    CyberLinkApp app;
    private FragmentCallback fragmentCallback;
    ImageView recordButtonView;
    TextView bottomLbl;
    /**
     * Message category read from the arguments. onCreateView compares it with the
     * Constants.MSG_TYPE_* values, and queueVoiceMessage sends it as message_type.
     */
    int type;
    /**
     * Used only when a partner is set, where it picks insertLeadMessage over insertPartnerMessage.
     */
    boolean isLead = false;
    /**
     * Null when no partner was passed. When set, queueing switches from the general request action
     * to a partner or lead action and adds the partner's contact_person_id.
     */
    Partners partner;
    /**
     * Created in onCreateView on the main thread, so the delayed form reset runs on that thread.
     */
    protected Handler formResetHandler = null;

    /**
     * Type, partner and lead flag go into the arguments bundle and are read back in onCreate.
     */
    public static SendenMessageFragment newInstance(int type, Parcelable obj, boolean isLead)
    {
        SendenMessageFragment frag = new SendenMessageFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelable("partner", obj);
        args.putBoolean("isLead", isLead);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (CyberLinkApp) getActivity().getApplicationContext();
        if (getArguments() != null)
        {
            type = getArguments().getInt("type");
            partner = getArguments().getParcelable("partner");
            isLead =  getArguments().getBoolean("isLead");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.anfragen_senden_layout, container, false);
        msgEdit = (EditText) v.findViewById(R.id.msgEdit);
        sendenBtn = (Button) v.findViewById(R.id.sendenBtn);
        // The send button is hidden and gets no listener here, so sending happens only through the
        // record button.
        sendenBtn.setVisibility(View.GONE);

        TextView title = (TextView) v.findViewById(R.id.title);
        ImageView recordContainer = (ImageView) v.findViewById(R.id.recordContainer);

        recordButtonView = (ImageView) v.findViewById(R.id.recordImg);
        bottomLbl = (TextView) v.findViewById(R.id.bottomLbl);
        formResetHandler = new Handler();

        // A type that matches none of the branches keeps the layout's default title and
        // background. The partner branch appends the partner's full name to the title, so this
        // type needs a partner argument.
        if(type == Constants.MSG_TYPE_ACCOUNT_MANAGER)
        {
            title.setText(getString(R.string.anfrage_acm));
            recordContainer.setImageResource(R.drawable.kam_recording_background);
        }
        else if(type == Constants.MSG_TYPE_CONNECTIVITY)
        {
            title.setText(getString(R.string.anfrage_conn));
            recordContainer.setImageResource(R.drawable.connectivity_recording_background);
        }
        else if(type == Constants.MSG_TYPE_DATACENTER)
        {
            title.setText(getString(R.string.anfrage_dtc));
            recordContainer.setImageResource(R.drawable.datacenter_recording_background);
        }
        else if(type == Constants.MSG_TYPE_SECURITY)
        {
            title.setText(getString(R.string.anfrage_sec));
            recordContainer.setImageResource(R.drawable.security_recording_background);
        }
        else if(type == Constants.MSG_TYPE_LEADS)
        {
            title.setText(getString(R.string.leads_top_label));
            recordContainer.setImageResource(R.drawable.partner_recording_background);
        }
        else if(type == Constants.MSG_TYPE_PARTNERS)
        {
            title.setText(getString(R.string.nachricht_label) + " " + partner.getFullname());
            recordContainer.setImageResource(R.drawable.partner_recording_background);
        }
        recordButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity)getActivity()).loginError();
                recordButtonPressed();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            fragmentCallback = (FragmentCallback) activity;
        }
        catch (ClassCastException e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            BaseLogger.getInstance(getActivity().getApplicationContext())
                    .writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        fragmentCallback = null;
    }
    public void setInfoLabel(String text, TextView labelInfo)
    {

        labelInfo.setText(text);
    }

    /**
     * Toggles the recorder kept on MainActivity, whose isRecording flag decides whether this tap
     * starts or stops a recording. Both starting and stopping vibrate for 300 ms when the cached
     * vibration setting is on.
     */
    public void recordButtonPressed()
    {
        BaseLogger.getInstance(app.getApplicationContext()).writeToLog("Record button pressed");
        Boolean vibrationStatus = DataCache.getVibration(app.getApplicationContext());
        Vibrator vibra = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        if (!((MainActivity) getActivity()).msgRecorder.isRecording)
        {
            BaseLogger.getInstance(app.getApplicationContext()).writeToLog("Start recording");
            setInfoLabel("Ich h\u00f6re...\nTippen um abzuschliessen", bottomLbl);
            if (vibrationStatus)
            {
                vibra.vibrate(300);
            }
            ((MainActivity) getActivity()).msgRecorder.startRecording();
            recordButtonView.setImageResource(R.drawable.button_record_recording);
        }
        else
        {
            BaseLogger.getInstance(app.getApplicationContext()).writeToLog("Stop recording");
            ((MainActivity) getActivity()).voiceMsgForUpload = ((MainActivity) getActivity()).msgRecorder.stopRecording();
            if (vibrationStatus)
            {
                vibra.vibrate(300);
            }
            // If stopRecording returns null, the view is left as it is and nothing is queued.
            if (((MainActivity) getActivity()).voiceMsgForUpload != null)
            {
                recordButtonView.setImageResource(R.drawable.button_record_finished);
                setInfoLabel("Vielen Dank...\nDie Aufgabe wird delegiert", bottomLbl);

                // Hides the keyboard of msgEdit before the message is queued.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(msgEdit.getWindowToken(), 0);
                queueVoiceMessage();
            }
        }
    }


    protected void startResetFormAfterDelay(int delaySeconds)
    {
        // Seconds are converted to milliseconds, so 3 becomes 3000 ms.
        formResetHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                resetForm();
            }
        }, delaySeconds * 1000);
    }


    /**
     * Puts back the idle label and ready icon and clears the typed text for the next message.
     */
    public void resetForm()
    {
        bottomLbl.setText(R.string.senden_bottom_lbl);
        recordButtonView.setImageResource(R.drawable.button_record_ready);
        msgEdit.setText("");
    }


    protected void queueVoiceMessage()
    {
        try
        {
            JSONObject actionParametersJSON = new JSONObject();
            // The type is stored as a string, so the JSON value is the digits of the int, not a
            // number.
            actionParametersJSON.put("message_type", String.valueOf(type));
            actionParametersJSON.put("message_text", msgEdit.getText().toString());

            if (((MainActivity) getActivity()).voiceMsgForUpload != null)
            {
                String filePath = ((MainActivity) getActivity()).voiceMsgForUpload.soundFileName;
                ((MainActivity) getActivity()).voiceMsgForUpload = null;

                // A missing or empty file name skips both queueing and the form reset.
                if (filePath != null && !filePath.isEmpty())
                {
                    BaseQueueItem queueItem = new BaseQueueItem();
                    // Example: with a partner and isLead false, the item gets action
                    // insertPartnerMessage and JSON with message_type, message_text and
                    // contact_person_id. With no partner it gets insertAnfragenMessage and no
                    // contact id.
                    if(partner != null)
                    {
                        actionParametersJSON.put("contact_person_id", partner.getContact_person_id());
                        if(isLead)
                        {
                            queueItem.setAction("insertLeadMessage");
                        }
                        else
                        {
                            queueItem.setAction("insertPartnerMessage");
                        }
                    }
                    else
                    {
                        queueItem.setAction("insertAnfragenMessage");
                    }

                    String actionParameters = actionParametersJSON.toString();
                    queueItem.setActionParameters(actionParameters);
                    // The sound file is attached before createZip is called with the app's private
                    // files directory, and only after that is the item queued and the queue
                    // flushed.
                    queueItem.addFile(filePath);

                    queueItem.createZip(getActivity().getFilesDir().toString());
                    ((MainActivity) getActivity()).queueDataSource.addToQueue(queueItem);
                    ((MainActivity) getActivity()).flushQueue();

                    Utils.showCustomToast(app.getApplicationContext(), "Message is in queue");

                    // Only a queued message shows the toast and resets the form, 3 seconds later.
                    startResetFormAfterDelay(3);
                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException skips queueing and the form reset and only writes a log entry.
            BaseLogger.getInstance(app.getApplicationContext()).writeToLog(
                    "queueVoiceMessage: Error setting delegation email.");
        }
    }


}
