/*
 * Receives broadcast responses to the app's login check, settings request and device registration,
 * each carrying a BaseRequestResult under the extra "response". A missing intent or missing extras
 * are shown as a no-connection dialog. Otherwise the result goes to Utils.processStatus and the
 * log, and the intent action then picks a branch. Every branch closes the MainActivity progress
 * dialog and reads status and message code from the result. The login and settings branches then
 * update DataCache and, where it is visible, the AnfragenFragment or PartnerFragment. The context
 * is cast to MainActivity throughout, so the receiver needs an activity context.
 */
package com.telnolor.cyberlink.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseRequestResult;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.fragments.PartnerFragment;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

public class SettingsReceiver extends BroadcastReceiver {

	/**
	 * Each cast below throws ClassCastException unless the context is a MainActivity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// A null intent or an intent without extras is treated as no answer from the server, so
		// the user sees the dialog and no branch runs.
		if (intent == null || intent.getExtras() == null) {

			Utils.getAlertDialogWithOkButton(((MainActivity) context), "", "Keine Internetverbindung oder der Server reagiert nicht.", "").show();

		} else {

			try {
				// If the parcelable is missing, resp is null and resp.json throws; the catch only
				// logs this, so the action dispatch below still runs.
				BaseRequestResult resp = intent.getExtras().getParcelable("response");

				Utils.processStatus(context, resp);
				BaseLogger.getInstance(null).writeToLog("Response" + resp.json);

			} catch (Exception e) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String exceptionAsString = result.toString();
				BaseLogger.getInstance(null).writeToLog("Localized message:\n" + e.getLocalizedMessage()+"\n\nStackTrace:\n"+exceptionAsString);

			}

			if (intent.getAction().equals("com.telnolor.cyberlink.check.login")) {
				BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");

				BaseRequestResult result = intent.getExtras().getParcelable("response");

				String json = "";
				// These defaults matter: with a null result, status stays 0, which equals
				// RESPONSE_STATUS_ERROR, so a missing login answer clears the stored credentials
				// below.
				int code = 0;
				int status = 0;

				((MainActivity) context).closeRingProgressDialog();

				if (result != null) {
					json = result.json;
					code = result.message;
					status = result.status;
				}

				if (status == Constants.RESPONSE_STATUS_SUCCESS) {
					if (code == Constants.CHECK_LOGIN_SUCCESS) {

						Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAG_ANFRAGEN);

						// Registration and the settings request only start when the
						// AnfragenFragment is found and visible.
						if (f != null && f instanceof AnfragenFragment && f.isVisible()) {
							((MainActivity) context).checkForRegistrationId();
							((AnfragenFragment) f).getSettings();

						}

					}
				} else if (status == Constants.RESPONSE_STATUS_ERROR || status == Constants.RESPONSE_STATUS_TIMEOUT) {
					// Error or timeout on login stores empty strings as credentials and ACM url,
					// then resets the MainActivity settings and username and password fields.
					DataCache.saveInternalCredentials(((MainActivity) context).getApplicationContext(), "", "");
					((MainActivity) context).toggleSettings();
					((MainActivity) context).resetUsernamePasswordFields();
					DataCache.setAcmUrl(((MainActivity) context).app.getApplicationContext(), "");
				}

			} else if (intent.getAction().equals("com.telnolor.cyberlink.get.settings")) {

				BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");

				BaseRequestResult result = intent.getExtras().getParcelable("response");

				String json = "";
				int code = 0;
				// As above, a null result leaves status 0 and code 0, and code 0 never matches
				// CONTACTS_ERROR, so nothing changes.
				int status = 0;

				((MainActivity) context).closeRingProgressDialog();

				if (result != null) {
					json = result.json;
					code = result.message;
					status = result.status;
				}

				if (status == Constants.RESPONSE_STATUS_SUCCESS) {

					if (code == Constants.GET_SETTINGS_SUCCESS) {
						try {

							DataCache.setLoginOk(((MainActivity) context).app.getApplicationContext(), true);

							// "[]" marks an empty settings answer; any other text has to parse as
							// a JSON object. A parse failure is logged by the catch, after login
							// is already set OK.
							if (json != null && !json.equalsIgnoreCase("[]")) {

								JSONObject obj = new JSONObject(json);

								// optString yields an empty string when the key is absent, which
								// then clears the cached ACM url and gives the fragment an empty
								// icon url.
								String acm_url = obj.optString("kam_contact_photo_url");
								DataCache.setAcmUrl(((MainActivity) context).app.getApplicationContext(), acm_url);

								Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(
										Constants.TAG_FRAG_ANFRAGEN);

								if (f != null && f instanceof AnfragenFragment && f.isVisible()) {
									((AnfragenFragment) f).enableAllFunctionalities();
									((AnfragenFragment) f).setMiddleIcon(acm_url);
								}

								// optInt yields 0 when the key is absent or not numeric.
								int can_send_leads = obj.optInt("can_send_leads");
								DataCache.setCanSendLeads(((MainActivity) context).app.getApplicationContext(), can_send_leads);

								Fragment f_partners = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAG_PARTNER);
								if (f_partners != null && f_partners instanceof PartnerFragment && f_partners.isVisible()) {
									((PartnerFragment) f_partners).updateSendBlueButton();
								}
							}

						} catch (Exception e) {
							BaseLogger.getInstance(context).writeToLog("Localized message:\n" + e.getLocalizedMessage());
						}

					}
				} else if (status == Constants.RESPONSE_STATUS_ERROR || status == Constants.RESPONSE_STATUS_TIMEOUT) {

					// Only error code 214 revokes the login flag and disables the
					// AnfragenFragment; other failure codes leave state as it is.
					if (code == Constants.CONTACTS_ERROR) {

						DataCache.setLoginOk(((MainActivity) context).app.getApplicationContext(), false);

						Fragment f = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag(Constants.TAG_FRAG_ANFRAGEN);

						if (f != null && f instanceof AnfragenFragment && f.isVisible()) {
							((AnfragenFragment) f).disableAllFunctionalities();
						}
					}
				}

			} else if (intent.getAction().equals("com.telnolor.cyberlink.register.device")) {
				BaseLogger.getInstance(context).writeToLog("Handle inside receiver check Login method");

				BaseRequestResult result = intent.getExtras().getParcelable("response");

				String json = "";
				int code = 0;
				int status = 0;

				((MainActivity) context).closeRingProgressDialog();

				if (result != null) {
					json = result.json;
					code = result.message;
					status = result.status;
				}

			}

		}
	}
}
