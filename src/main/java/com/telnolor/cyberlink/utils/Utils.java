/*
 * Static helpers that format strings and timestamps, build dialogs and toasts, and turn a request
 * result into user feedback. processStatus ties them together: it builds resource names from the
 * result's message code and resolves them through getResourceId. It then shows either an OK dialog
 * from getAlertDialogWithOkButton or a toast from showCustomToast. A dialog resource wins over a
 * toast resource for the same code, and a missing resource shows nothing.
 */
package com.telnolor.cyberlink.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.itrust.pareto.baselibrary.BaseRequestResult;

import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.interfaces.SimpleDialogCallback;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Lowercases the whole value, then uppercases only the first character, so "hELLO" becomes
     * "Hello". An empty string throws on substring(0, 1), and null throws on toLowerCase.
     */
    public static String capitalizeFirstLetter(String value) {
        value = value.toLowerCase();
        return value.substring(0, 1).toUpperCase()+value.substring(1);
    }

    public static String timestampToDate(long timestamp) {
        // The calendar uses the device's default time zone, so the same millisecond timestamp can
        // fall on a different day in another zone; for example, 0 gives 01.01.1970 in UTC.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(timestamp);
        String date = DateFormat.format("dd.MM.yyyy", cal).toString();

        return date;
    }

    /**
     * Methode zum erstellen eines AlertDialogs mit einem OK Button und einem optionalen benutzerdefinierten Text
     */
    public static AlertDialog getAlertDialogWithOkButton(Context context, String alertTitle, String alertText, String positiveButton)
    {
        // An empty label falls back to OK, but a null label throws here instead of falling back.
        if(positiveButton.isEmpty())
        {
            positiveButton = "OK";
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(alertText)
                .setTitle(alertTitle)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The dialog is returned unshown, so callers must call show() themselves, as processStatus
        // does.
        return builder.create();
    }

    /**
     * Empty labels fall back to Ja and Abbrechen. The negativeButton label goes into the dialog's
     * positive slot and calls noClick, while the positiveButton label goes into the negative slot
     * and calls yesClick. callback must be non-null by the time a button is pressed.
     */
    public static AlertDialog getAlertDialogWithYesNoButton(Context context, String alertTitle, String alertText, String positiveButton, String negativeButton, final SimpleDialogCallback callback)
    {
        if(positiveButton.isEmpty())
        {
            positiveButton = "Ja";
        }

        if(negativeButton.isEmpty())
        {
            negativeButton = "Abbrechen";
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(alertText)
                .setTitle(alertTitle)
                .setPositiveButton(negativeButton,new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.noClick();
                                    dialog.dismiss();
                                }
                            })
                .setNegativeButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callback.yesClick();
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    public static String crypt(String data, String key){
        String cryptedPassword = "";


        return  cryptedPassword;
    }

    public static void showCustomToast(Context context, String text)
    {
        LinearLayout toastHolder = new LinearLayout(context);
        toastHolder.setBackgroundResource(R.color.custom_toast_background);
        // Padding values are raw pixels, so the visible gap gets smaller on denser screens.
        toastHolder.setPadding(10,10,10,10);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // setTextSize with a bare float uses scaled pixels, so 15 follows the user's font-size
        // setting.
        textView.setTextSize(15);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(text);

        toastHolder.addView(textView);

        Toast toast = new Toast(context);
        toast.setView(toastHolder);
        // The bottom offset comes from a dimension resource already converted to pixels, then
        // truncated by the int cast.
        toast.setGravity(Gravity.BOTTOM, 0, (int) context.getResources().getDimension(R.dimen.toast_bottom_margin));
        toast.show();
    }

    /**
     * Timeout and error always return false; every other status returns true, but only success
     * shows any feedback.
     */
    public static boolean processStatus(Context context, BaseRequestResult requestResult)
    {
        boolean success = false;

        if(requestResult.status == Constants.RESPONSE_STATUS_TIMEOUT)
        {
            try
            {
                // A timeout result carries its text in the JSON body under errorMessage. If the
                // body cannot be parsed or lacks that key, the stack trace is printed and no
                // dialog appears.
                JSONObject jsonObject = new JSONObject(requestResult.json);

                String text = jsonObject.getString("errorMessage");

                Utils.getAlertDialogWithOkButton(context, "Error", text, "OK").show();
            }
            catch(JSONException jsonException)
            {
                jsonException.printStackTrace();
            }
        }
        else if(requestResult.status == Constants.RESPONSE_STATUS_ERROR)
        {
            // Both names come from the numeric message code, so code 42 looks up err_42 for a
            // dialog and err_toast_42 for a toast. The dialog wins when both exist, and nothing
            // appears when neither does.
            int resID = Utils.getResourceId(context, "string","err_" + Integer.toString(requestResult.message));
            int resToastID = Utils.getResourceId(context, "string","err_toast_" + Integer.toString(requestResult.message));

            if(resID != 0)
            {
                Utils.getAlertDialogWithOkButton(context, "Error", context.getResources().getString(resID), "OK").show();
            }
            else if(resToastID != 0)
            {
                Utils.showCustomToast(context, context.getResources().getString(resToastID));
            }
        }
        else
        {
            if(requestResult.status == Constants.RESPONSE_STATUS_SUCCESS)
            {
                int resID = Utils.getResourceId(context, "string","succ_" + Integer.toString(requestResult.message));
                int resToastID = Utils.getResourceId(context, "string", "succ_toast_" + Integer.toString(requestResult.message));

                if(resID != 0)
                {
                    String text = context.getResources().getString(resID);

                    // Success dialogs get an empty title, unlike the Error title used for
                    // failures.
                    Utils.getAlertDialogWithOkButton(context, "", text, "OK").show();
                }
                else if(resToastID != 0)
                {
                    Utils.showCustomToast(context, context.getResources().getString(resToastID));
                }
            }

            // Any status other than timeout or error reaches here, so unrecognised statuses also
            // count as success.
            success = true;
        }

        return success;
    }

    public static int getResourceId(Context context, String type, String name)
    {
        // getIdentifier returns 0 when no resource with that name and type exists, and that is the
        // value processStatus tests for. The package name comes from the application context, so
        // the lookup targets the app's own resources.
        int resID = context.getResources().getIdentifier(name, type, context.getApplicationContext().getPackageName());

        return resID;
    }
}
