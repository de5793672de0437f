/*
 * Shows the details of one message handed over in the fragment arguments, and lets the user play
 * the audio attached to it. On creation the message is marked seen or not seen in the local
 * database, and the activity's unread counts are refreshed. The view step fills the labels and
 * sets up three status bubbles whose clicks ask MessagingRestService for a status change;
 * updateStatusBubbles then repaints them and stores the new status. When the cached audio file is
 * missing, DownloadAudioFileAsync fetches it into audiofilePath and re-enables playLayout.
 * Playback is driven through one shared MediaPlayer, while mHandler and mUpdateTimeTask keep the
 * seek bar and time labels moving.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseCommunicationIterface;
import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseQueueItem;
import ch.itrust.pareto.baselibrary.BaseRequestResult;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.utils.Utilities;
import com.telnolor.cyberlink.utils.Utils;
import com.telnolor.cyberlink.webservices.MessagingRestService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own player for completion and to its own seek bar for drags, so both callbacks
 * act on the fields mp, songProgressBar and playBtn.
 */
public class AnfragenDetailsFragment extends Fragment implements
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Application object, read in onCreate; its context is used for the REST calls and the
	 * download URL.
	 */
	CyberLinkApp app;
	/**
	 * Created in onCreateView and recreated in onStart after onStop has released it and set it to
	 * null. playSong treats it as a small state machine together with playBtn's tag.
	 */
	private MediaPlayer mp;
	// Handler to update UI timer, progress bar etc,.
	private Handler mHandler = new Handler();
	/**
	 * Converts between milliseconds, timer text and progress percentage for the seek bar and
	 * labels.
	 */
	private Utilities utils;
	SeekBar songProgressBar;
	private TextView songTotalDurationLabel, songCurrentDurationLabel;
	TextView type, desc, mail, date, von, status, desc2, vonLbl, msg;
	ImageView typeImg, playBtn, greenImg, yellowImg, redImg, lineImg,
			statusImg;
	private FragmentCallback fragmentCallback;
	/**
	 * The message being shown, unpacked from the "message" argument; nearly every method
	 * dereferences it.
	 */
	Message selectedItem;
	/**
	 * Selects the layout variant, with 0, 1, 2 and 3 handled: the header text, which bubbles are
	 * visible, and whether the bubbles get the tags that make them clickable.
	 */
	public int typeOfMsg;
	/**
	 * Compared as a string against String.valueOf of the message-type constants, so the "tt"
	 * argument must be present or onCreate throws.
	 */
	String messageType;
	/**
	 * Cache path of the audio, in the form cacheDir/<id>.aac. Both the download task and playSong
	 * use it.
	 */
	public String audiofilePath;
	/**
	 * When true, messages of the four message types listed in onCreate are marked not seen instead
	 * of seen.
	 */
	public boolean isNotif = false;
	protected ProgressDialog downloadProgressDialog, ringProgressDialog;
	public File currentAudio;
	/**
	 * Built in onCreateView before checkForFile runs; doInBackground reads its action and
	 * parameters to build the download URL.
	 */
	public BaseQueueItem audioRequest;

	/**
	 * Packs the arguments under the keys "message", "type", "tt" and "isNotif", which onCreate
	 * reads back. msg must be Parcelable, or the cast throws ClassCastException.
	 */
	public static AnfragenDetailsFragment newInstance(Object msg, int type,
			String t, boolean isNotif) {
		AnfragenDetailsFragment fragment = new AnfragenDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable("message", (Parcelable) msg);
		args.putInt("type", type);
		args.putString("tt", t);
		args.putBoolean("isNotif", isNotif);
		fragment.setArguments(args);
		return fragment;
	}

	// Empty constructor, required as per Fragment docs
	public AnfragenDetailsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is expected to be CyberLinkApp; any other type makes this cast
		// throw.
		app = (CyberLinkApp) getActivity().getApplicationContext();
		if (getArguments() != null) {

			selectedItem = getArguments().getParcelable("message");
			typeOfMsg = getArguments().getInt("type");
			messageType = getArguments().getString("tt");
			isNotif = getArguments().getBoolean("isNotif");
			MessageDataSource cds = new MessageDataSource(getActivity()
					.getApplicationContext());
			cds.open();

			// For these four message types the isNotif flag decides between seen and not seen;
			// every other type is always marked seen.
			if (messageType.equals(String.valueOf(Constants.MSG_TYPE_CONNECTIVITY))
					|| messageType.equals(String.valueOf(Constants.MSG_TYPE_ACCOUNT_MANAGER))
					|| messageType.equals(String.valueOf(Constants.MSG_TYPE_DATACENTER))
					|| messageType.equals(String.valueOf(Constants.MSG_TYPE_SECURITY))) {
				if (isNotif)
					cds.markMessageAsNotSeen(String
							.valueOf(selectedItem.getId()));
				else
					cds.markMessageAsSeen(String.valueOf(selectedItem.getId()));
			} else
				cds.markMessageAsSeen(String.valueOf(selectedItem.getId()));

			// The counts are read after the seen flag changes, so the activity's bubbles already
			// reflect this message.
			int anfragenUnseen = cds.getNumberOfUnseenAnfragenMessages();
			int leadsUnseen = cds.getNumberOfUnseenLeadsMessages();
			int partnersUnseen = cds.getNumberOfUnseenPartnersRcvMessages();
			cds.close();
			((MainActivity) getActivity()).updateBubbleCount(anfragenUnseen,
					leadsUnseen, partnersUnseen);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.message_detail_layout,
				container, false);
		// initUI must run first, because it assigns songProgressBar, which the next lines use.
		initUI(v);
		// check the media
		// if media does not exist then handle it
		// if exist get the bundle and use it
		mp = new MediaPlayer();
		utils = new Utilities();
		songProgressBar.setOnSeekBarChangeListener(this);
		// Listeners

		mp.setOnCompletionListener(this); // Important
		// building the audio request and the cached audio file path

		audioRequest = createAudioRequest(String.valueOf(selectedItem
				.getId()));
		// Example: a message id of 42 gives <cacheDir>/42.aac, the same name that
		// DownloadAudioFileAsync writes.
		audiofilePath = getActivity().getApplicationContext().getCacheDir()
				.toString()
				+ "/"
				+ String.valueOf(selectedItem.getId())
				+ ".aac";
		File c = getActivity().getApplicationContext().getCacheDir();
		// Called only after audiofilePath and audioRequest are set, because a missing file starts
		// a download that needs both.
		checkForFile(c);
		return v;
	}

	/**
	 * Disables playLayout and starts the download only when the file is absent. This also happens
	 * when has_audio is "0" and the layout is hidden. The cache argument is not read.
	 */
	public void checkForFile(File cache) {

		File file = new File(audiofilePath);

		if (!file.exists()) {
			playLayout.setEnabled(false);

			// check if will works after login
			((MainActivity) getActivity()).loginError();

			// The argument string is ignored by doInBackground.
			new DownloadAudioFileAsync().execute("");

		}
	}
	RelativeLayout playLayout;

	/**
	 * Binds the views and fills them from selectedItem. It also assigns the status tags that
	 * decide whether a bubble click does anything, so it must finish before any bubble listener
	 * can fire.
	 */
	public void initUI(View v) {
		type = (TextView) v.findViewById(R.id.headerTxt);
		desc = (TextView) v.findViewById(R.id.task_list_row_title_textView);
		mail = (TextView) v.findViewById(R.id.task_list_row_owner_textView);
		date = (TextView) v.findViewById(R.id.task_list_row_duedate_textView);
		status = (TextView) v.findViewById(R.id.task_list_row_owner_textView2);
		desc2 = (TextView) v.findViewById(R.id.task_list_row_owner_textView3);
		von = (TextView) v.findViewById(R.id.task_list_row_owner_textView4);
		vonLbl = (TextView) v.findViewById(R.id.task_list_row_title_textView4);

		// Each of the four message types, and the partners type when typeOfMsg is 2, swaps the
		// sender label for the text of R.string.an; all other cases keep the layout's text.
		if (messageType.equals(String.valueOf(Constants.MSG_TYPE_CONNECTIVITY)))
			vonLbl.setText(getString(R.string.an));
		else if (messageType.equals(String.valueOf(Constants.MSG_TYPE_ACCOUNT_MANAGER)))
			vonLbl.setText(getString(R.string.an));
		else if (messageType.equals(String.valueOf(Constants.MSG_TYPE_DATACENTER)))
			vonLbl.setText(getString(R.string.an));
		else if (messageType.equals(String.valueOf(Constants.MSG_TYPE_SECURITY)))
			vonLbl.setText(getString(R.string.an));
		else if (messageType.equals(String.valueOf(Constants.MSG_TYPE_PARTNERS)) && typeOfMsg == 2)
			vonLbl.setText(getString(R.string.an));

		msg = (TextView) v.findViewById(R.id.task_list_row_owner_textView5);
		songCurrentDurationLabel = (TextView) v
				.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) v
				.findViewById(R.id.songTotalDurationLabel);
		mail.setText(selectedItem.getEmail());
		von.setText(selectedItem.getEmail());
		desc.setText(selectedItem.getDescription());
		desc2.setText(selectedItem.getDescription());
		msg.setText(selectedItem.getDetail());
		try {
			// When the description is null, empty or the literal text "null", the formatted date
			// also stands in for it in both description fields. Any exception here is swallowed,
			// so the rest of the view still gets built.
			if (selectedItem.getFormatted_date() != null
					&& !selectedItem.getFormatted_date().isEmpty()) {
				date.setText(selectedItem.getFormatted_date());

				if (selectedItem.getDescription() == null
						|| selectedItem.getDescription().isEmpty()
						|| selectedItem.getDescription().equalsIgnoreCase("")
						|| selectedItem.getDescription()
								.equalsIgnoreCase("null")) {
					desc.setText(selectedItem.getFormatted_date());
					desc2.setText(selectedItem.getFormatted_date());
				}
			}
		} catch (Exception e) {
		}
		typeImg = (ImageView) v.findViewById(R.id.headerImg);
		playBtn = (ImageView) v.findViewById(R.id.playBtn);
		playLayout = (RelativeLayout) v.findViewById(R.id.playLayout);
		// A has_audio of exactly "0" hides the player; any other value, null included, shows it
		// with a click handler that plays from audiofilePath.
		if ("0".equals(selectedItem.getHas_audio())) {
			playLayout.setVisibility(View.GONE);
		} else {
			playLayout.setVisibility(View.VISIBLE);
			playLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					playSong(audiofilePath);

				}
			});
		}
		songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
		statusImg = (ImageView) v.findViewById(R.id.task_list_row_status_imageView);
		lineImg = (ImageView) v
				.findViewById(R.id.task_list_row_swipe_imageView);
		greenImg = (ImageView) v
				.findViewById(R.id.task_list_row_status_imageView2);
		redImg = (ImageView) v.findViewById(R.id.red_img);
		yellowImg = (ImageView) v.findViewById(R.id.yellow_img);
		// Type 0 and type 2 show only the green bubble, while types 1 and 3 show all three; for
		// any other value the layout's own visibility stays.
		if (typeOfMsg == 0) {
			greenImg.setVisibility(View.VISIBLE);
			redImg.setVisibility(View.GONE);
			yellowImg.setVisibility(View.GONE);
		} else if (typeOfMsg == 1 || typeOfMsg == 3) {
			greenImg.setVisibility(View.VISIBLE);
			redImg.setVisibility(View.VISIBLE);
			yellowImg.setVisibility(View.VISIBLE);

		} else if (typeOfMsg == 2) {
			greenImg.setVisibility(View.VISIBLE);
			redImg.setVisibility(View.GONE);
			yellowImg.setVisibility(View.GONE);

		}

		// A bubble acts only when its tag is "not". Tags are set only for types 1 and 3 below, so
		// clicks on types 0 and 2 do nothing, and neither does a click on the bubble of the
		// current status, whose tag is "status".
		greenImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((greenImg.getTag() != null)
						&& (greenImg.getTag().toString()
								.equalsIgnoreCase("not"))) {

					// check if will works after login
					((MainActivity) getActivity()).loginError();

					showRingProgressDialog("",
							getString(R.string.processing));
					MessagingRestService.startActionChangeMessageStatus(app
							.getApplicationContext(), String
							.valueOf(selectedItem.getId()), String.valueOf(Constants.STATUS_DONE));
				}
			}
		});

		yellowImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((yellowImg.getTag() != null)
						&& (yellowImg.getTag().toString()
								.equalsIgnoreCase("not"))) {
					// check if will works after login
					((MainActivity) getActivity()).loginError();

					showRingProgressDialog("",
							getString(R.string.processing));
					MessagingRestService.startActionChangeMessageStatus(app
							.getApplicationContext(), String
							.valueOf(selectedItem.getId()), String.valueOf(Constants.STATUS_READ));

				}
			}
		});
		redImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((redImg.getTag() != null)
						&& (redImg.getTag().toString().equalsIgnoreCase("not"))) {
					// check if will works after login
					((MainActivity) getActivity()).loginError();

					showRingProgressDialog("",
							getString(R.string.processing));
					MessagingRestService.startActionChangeMessageStatus(app
							.getApplicationContext(), String
							.valueOf(selectedItem.getId()), String.valueOf(Constants.STATUS_NEW));
				}
			}
		});
		// For type 0 the header text and icon come from the message's own message_type; a type
		// outside the four listed leaves both unchanged.
		if (typeOfMsg == 0) {

			if (selectedItem.getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_CONNECTIVITY))) {
				type.setText(getString(R.string.an_conn));
				typeImg.setImageResource(R.drawable.icon_list_connectivity);
			} else if (selectedItem.getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_ACCOUNT_MANAGER))) {
				type.setText(getString(R.string.an_acm));
				typeImg.setImageResource(R.drawable.icon_list_kam);
			} else if (selectedItem.getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_DATACENTER))) {
				type.setText(getString(R.string.an_dtc));
				typeImg.setImageResource(R.drawable.icon_list_datacenter);
			} else if (selectedItem.getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_SECURITY))) {
				type.setText(getString(R.string.an_sec));
				typeImg.setImageResource(R.drawable.icon_list_security);
			}

		} else if (typeOfMsg == 1 || typeOfMsg == 2) {
			typeImg.setVisibility(View.GONE);
			if (typeOfMsg == 2)
				type.setText(getString(R.string.mitt_gesen_1));
			else if (typeOfMsg == 1)
				type.setText(getString(R.string.mitt_empfan_1));
		} else if (typeOfMsg == 3) {
			typeImg.setVisibility(View.GONE);
			type.setText(getString(R.string.leads_top_label));
		}
		// Types 0 and 2 show the status as the colour of the single green bubble and set no tags,
		// which leaves their bubbles inert.
		if (typeOfMsg == 0 || typeOfMsg == 2) {
			if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_NEW))) {
				statusImg.setImageResource(R.drawable.circle_red);
				greenImg.setImageResource(R.drawable.circle_red);
				lineImg.setImageResource(R.drawable.todo_status_bar_red);
			} else if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_DONE))) {
				statusImg.setImageResource(R.drawable.circle_green);
				greenImg.setImageResource(R.drawable.circle_green);
				lineImg.setImageResource(R.drawable.todo_status_bar_green);
			} else if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_FAIL))) {
				statusImg.setImageResource(R.drawable.circle_red);
				greenImg.setImageResource(R.drawable.circle_red);
				lineImg.setImageResource(R.drawable.todo_status_bar_red);
			} else if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_READ))) {
				statusImg.setImageResource(R.drawable.circle_yellow);
				greenImg.setImageResource(R.drawable.circle_yellow);
				lineImg.setImageResource(R.drawable.todo_status_bar_yellow);
			}

		} else if (typeOfMsg == 1||typeOfMsg == 3) {
			// For types 1 and 3 the bubble that matches the status is tagged "status", and the
			// other two are tagged "not" so they can be clicked to switch to their status. An
			// unmatched status leaves every tag null.
			if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_NEW))) {
				statusImg.setImageResource(R.drawable.circle_red);
				redImg.setImageResource(R.drawable.circle_red);
				redImg.setTag("status");
				greenImg.setTag("not");
				yellowImg.setTag("not");
				lineImg.setImageResource(R.drawable.todo_status_bar_red);
			} else if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_DONE))) {
				statusImg.setImageResource(R.drawable.circle_green);
				greenImg.setImageResource(R.drawable.circle_green);
				lineImg.setImageResource(R.drawable.todo_status_bar_green);
				redImg.setTag("not");
				greenImg.setTag("status");
				yellowImg.setTag("not");
			} else if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_FAIL))) {
				statusImg.setImageResource(R.drawable.circle_red);
				redImg.setImageResource(R.drawable.circle_red);
				lineImg.setImageResource(R.drawable.todo_status_bar_red);
				redImg.setTag("status");
				greenImg.setTag("not");
				yellowImg.setTag("not");
			} else if (selectedItem.getStatus().equals(String.valueOf(Constants.STATUS_READ))) {
				statusImg.setImageResource(R.drawable.circle_yellow);
				yellowImg.setImageResource(R.drawable.circle_yellow);
				lineImg.setImageResource(R.drawable.todo_status_bar_yellow);
				redImg.setTag("not");
				greenImg.setTag("not");
				yellowImg.setTag("status");
			}

		}
	}

	/**
	 * Applies a new status to the bubbles and tags, updates the local copy, and pushes it to the
	 * list adapter that is found by fragment tag. The status must be a numeric string, because
	 * Integer.valueOf throws on anything else. The new status is also written to the database.
	 * Codes other than 1, 3 and 4 change nothing.
	 */
	public void updateStatusBubbles(String status) {
		// Each branch repaints the bubbles in the same way initUI does, saves the changed
		// selectedItem and then updates the row in the list fragment, found by tag:
		// "partners_msgs" for type 1 and "leads" for type 3. For other types only the database is
		// updated.
		if (Integer.valueOf(status) == Constants.STATUS_DONE) {
			greenImg.setImageResource(R.drawable.circle_green);
			redImg.setTag("not");
			greenImg.setTag("status");
			yellowImg.setTag("not");
			redImg.setImageResource(R.drawable.details_status_circle_red_inactive);
			yellowImg.setImageResource(R.drawable.details_status_circle_yellow_inactive);
			selectedItem.setStatus(String.valueOf(Constants.STATUS_DONE));
			MessageDataSource cds = new MessageDataSource(getActivity()
					.getApplicationContext());
			cds.open();
			cds.update(selectedItem);
			cds.close();
			// The instanceof check protects the cast when no fragment or a fragment of another
			// class holds that tag.
			if (typeOfMsg == 1) {
				Fragment msgFrag = getFragmentManager().findFragmentByTag(
						"partners_msgs");
				if (msgFrag != null && msgFrag instanceof PartnersMsgsFragment)
					((PartnersMsgsFragment) msgFrag).adapter
							.updateItem(selectedItem);
			} else if (typeOfMsg == 3) {
				Fragment msgFrag = getFragmentManager().findFragmentByTag(
						"leads");
				if (msgFrag != null && msgFrag instanceof LeadsFragment)
					((LeadsFragment) msgFrag).adapter.updateItem(selectedItem);
			}
		} else if (Integer.valueOf(status) == Constants.STATUS_NEW) {
			redImg.setImageResource(R.drawable.circle_red);
			greenImg.setImageResource(R.drawable.details_status_circle_green_inactive);
			yellowImg.setImageResource(R.drawable.details_status_circle_yellow_inactive);
			redImg.setTag("status");
			greenImg.setTag("not");
			yellowImg.setTag("not");
			selectedItem.setStatus(String.valueOf(Constants.STATUS_NEW));
			MessageDataSource cds = new MessageDataSource(getActivity()
					.getApplicationContext());
			cds.open();
			cds.update(selectedItem);
			cds.close();
			if (typeOfMsg == 1) {
				Fragment msgFrag = getFragmentManager().findFragmentByTag(
						"partners_msgs");
				if (msgFrag != null && msgFrag instanceof PartnersMsgsFragment)
					((PartnersMsgsFragment) msgFrag).adapter
							.updateItem(selectedItem);
			} else if (typeOfMsg == 3) {
				Fragment msgFrag = getFragmentManager().findFragmentByTag(
						"leads");
				if (msgFrag != null && msgFrag instanceof LeadsFragment)
					((LeadsFragment) msgFrag).adapter.updateItem(selectedItem);
			}
		} else if (Integer.valueOf(status) == Constants.STATUS_READ) {
			yellowImg.setImageResource(R.drawable.circle_yellow);
			greenImg.setImageResource(R.drawable.details_status_circle_green_inactive);
			redImg.setImageResource(R.drawable.details_status_circle_red_inactive);
			redImg.setTag("not");
			greenImg.setTag("not");
			yellowImg.setTag("status");
			selectedItem.setStatus(String.valueOf(Constants.STATUS_READ));
			MessageDataSource cds = new MessageDataSource(getActivity()
					.getApplicationContext());
			cds.open();
			cds.update(selectedItem);
			cds.close();
			if (typeOfMsg == 1) {
				Fragment msgFrag = getFragmentManager().findFragmentByTag(
						"partners_msgs");
				if (msgFrag != null && msgFrag instanceof PartnersMsgsFragment)
					((PartnersMsgsFragment) msgFrag).adapter
							.updateItem(selectedItem);
			} else if (typeOfMsg == 3) {
				Fragment msgFrag = getFragmentManager().findFragmentByTag(
						"leads");
				if (msgFrag != null && msgFrag instanceof LeadsFragment)
					((LeadsFragment) msgFrag).adapter.updateItem(selectedItem);
			}
		}
	}

	/**
	 * Background Runnable thread to handle seek bar
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Reschedules itself every 100 ms. It stops only through removeCallbacks in onStop and
		// onStartTrackingTouch, so it keeps running while playback is paused.
		@Override
		public void run() {
			long totalDuration = mp.getDuration();
			long currentDuration = mp.getCurrentPosition();

			// Displaying Total Duration time
			songTotalDurationLabel.setText(""
					+ utils.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText(""
					+ utils.milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = (int) (utils.getProgressPercentage(currentDuration,
					totalDuration));
			songProgressBar.setProgress(progress);

			// Running this thread after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Requires the host activity to implement FragmentCallback; otherwise the failure is logged
	 * with its stack trace and rethrown with a message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			BaseLogger.getInstance(getActivity().getApplicationContext())
					.writeToLog(
							"Localized message:\n" + e.getLocalizedMessage()
									+ "\n\nStackTrace:\n" + exceptionAsString);

			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * A failing release is absorbed, for example when onStop has already released the player and
	 * set mp to null.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			fragmentCallback = null;
			mp.release();
		} catch (Exception e) {
		}
	}

	/**
	 * A player released in onStop is made again when the screen comes back, ready to play from
	 * the start.
	 */
	@Override
	public void onStart() {
		// On the first start mp already exists from onCreateView, so this branch runs only after
		// onStop. Clearing the button tag makes the next tap load the file again instead of
		// resuming.
		super.onStart();
		if (mp == null) {
			mp = new MediaPlayer();
			mp.setOnCompletionListener(this);
			playBtn.setTag(null);
			playBtn.setImageResource(R.drawable.icon_play_white);
		}
	}

	/**
	 * The updater is removed first, so it cannot call getDuration on a player that has already
	 * been released.
	 */
	@Override
	public void onStop() {
		super.onStop();

		try {
			mHandler.removeCallbacks(mUpdateTimeTask);

			if (mp != null) {
				if (mp.isPlaying())
					mp.stop();
				mp.release();
				mp = null;
			}
		} catch (Exception e) {
		}
	}

	// play song function
	public void playSong(String uri) {
		// The tap toggles on the player state and the button tag. A playing player is paused and
		// tagged "pause". A stopped player with the "pause" tag resumes. Otherwise the file is
		// loaded, prepared and started, and the button is tagged "play".
		try {
			// check if will works after login
			((MainActivity) getActivity()).loginError();

			File file = new File(uri);
			if (!file.exists()) {
				System.out.println("Nok");
				playLayout.setEnabled(false);
			} else {

				// The pause branch returns before the progress reset, so the bar keeps its
				// position.
				if (mp.isPlaying()) {
					if (mp != null) {

						mp.pause();
						playBtn.setImageResource(R.drawable.icon_play_white);
						playBtn.setTag("pause");
						return;
					}
				} else {
					// Resume song
					if ((playBtn.getTag() != null)
							&& (playBtn.getTag().toString()
									.equalsIgnoreCase("pause"))) {
						// Resuming returns early without posting another update, because the task
						// posted earlier is still rescheduling itself.
						playBtn.setImageResource(R.drawable.icon_pause_white);
						mp.start();
						return;
					} else {
						// Play song
						if (mp != null) {
							// Loading a source happens only on this first-play path. After
							// completion, onCompletion tags "pause", so replays resume from
							// position 0 instead of setting the source again.
							mp.setDataSource(uri);
							mp.prepare();
							mp.start();

							playBtn.setTag("play");
							playBtn.setImageResource(R.drawable.icon_pause_white);
						}

					}
				}

				// Updating progress bar
				songProgressBar.setProgress(0);
				// The bar uses a 0 to 100 percentage scale, matching what
				// utils.getProgressPercentage returns in mUpdateTimeTask.
				songProgressBar.setMax(100);
				updateProgressBar();
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Posts the first run after 100 ms; from then on the task reschedules itself.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress handler
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts the released bar position into milliseconds of the total duration, seeks there,
		// and then restarts the updater that onStartTrackingTouch removed.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = mp.getDuration();
		int currentPosition = utils.progressToTimer(seekBar.getProgress(),
				totalDuration);

		// forward or backward to certain seconds
		mp.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

	/**
	 * Tags "pause" and rewinds to 0, so the next tap takes the resume branch of playSong and plays
	 * from the start.
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		playBtn.setImageResource(R.drawable.icon_play_white);
		playBtn.setTag("pause");
		mp.seekTo(0);
		songProgressBar.setProgress(0);
	}

	/**
	 * Called from doInBackground, so it runs on the worker thread and needs the fragment to still
	 * have an activity.
	 */
	public Boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// True if either Wi-Fi or mobile data is connected; a device without that radio has none.
		return (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) || (mobileNetworkInfo != null && mobileNetworkInfo.isConnected());
	}

	/**
	 * Dialogs are created on the UI thread so these methods can be called from any thread. The
	 * dialog cannot be cancelled and is closed only by closeDownloadProgressDialog.
	 */
	public void showDownloadProgressDialog(final String title) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				downloadProgressDialog = new ProgressDialog(getActivity());
				downloadProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadProgressDialog.setMessage(title);
				downloadProgressDialog.setMax(100);
				downloadProgressDialog.setCancelable(false);
				downloadProgressDialog.show();
			}
		});
	}

	/**
	 * The null check covers a close that is requested before the show runnable has created the
	 * dialog.
	 */
	public void closeDownloadProgressDialog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (downloadProgressDialog != null) {
					downloadProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Read by the download loop for every chunk; it returns null until
	 * showDownloadProgressDialog's runnable has run.
	 */
	public ProgressDialog getDownloadProgress() {
		return downloadProgressDialog;
	}

	/**
	 * Builds a "getAudio" queue item whose parameters are the JSON text {"message_id":"42"} for id
	 * 42. If the JSON step fails, the error is logged and null is returned.
	 */
	private BaseQueueItem createAudioRequest(String message_id) {

		JSONObject parameters;
		BaseQueueItem audioRequest = null;
		try {
			parameters = new JSONObject();
			parameters.put("message_id", message_id);
			audioRequest = new BaseQueueItem();
			audioRequest.setAction("getAudio");
			audioRequest.setActionParameters(parameters.toString());
		} catch (JSONException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			BaseLogger.getInstance(null).writeToLog(
					"Localized message:\n" + e.getLocalizedMessage()
							+ "\n\nStackTrace:\n" + exceptionAsString);
		}
		return audioRequest;
	}

	/**
	 * Downloads the message audio into audiofilePath. result.status is
	 * 1 on success and -1 on no connection or any exception.
	 */
	public class DownloadAudioFileAsync extends
			AsyncTask<String, String, String> {
		/**
		 * User-facing text, set on both failure paths and passed on through result.json.
		 */
		String errorMessage = "";
		/**
		 * Carries the outcome from doInBackground to onPostExecute, because the String return
		 * value is always empty.
		 */
		BaseRequestResult result = new BaseRequestResult();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDownloadProgressDialog("Lade...");
		}

		@SuppressWarnings("deprecation")
		@Override
		public String doInBackground(String... aurl) {
			// When there is no connection, no request is made, so no file is created and
			// playLayout stays disabled.
			boolean isConnected = isConnectedToInternet();
			if (!isConnected) {
				errorMessage = "Keine Internetverbindung oder der Server reagiert nicht.";
				result.status = Constants.RESPONSE_STATUS_TIMEOUT;
				result.json = errorMessage;
			} else {
				// The URL comes from the shared communication interface, built from the action and
				// parameters of audioRequest.
				String urlServer = BaseCommunicationIterface.getInstance(app
						.getApplicationContext()).getInterfaceUrl(
						audioRequest.getAction(),
						audioRequest.getActionParameters(), false);
				try {
					URL url = new URL(urlServer);
					URLConnection connection = url.openConnection();
					connection.connect();

					// The content length is the denominator of the percentage. Example: for 8192
					// bytes, two 2048-byte reads give 4096 * 100 / 8192 = 50.
					int lengthOfFile = connection.getContentLength();
					InputStream input = new BufferedInputStream(url.openStream());
					// The output opens on the cache path itself; when the download fails, the
					// partial file is deleted below.
					OutputStream output = new FileOutputStream(audiofilePath);
					byte data[] = new byte[2048];
					long total = 0;
					int count;
					// Copies in chunks of 2048 bytes until read returns -1 at the end of the
					// stream.
					while ((count = input.read(data)) != -1) {
						total += count;
						getDownloadProgress().setProgress(
								(int) ((total * 100) / lengthOfFile));
						output.write(data, 0, count);

					}

					output.flush();
					output.close();
					input.close();
					// Success is set only after every byte is written and both streams are closed.
					result.status = Constants.RESPONSE_STATUS_SUCCESS;

				} catch (Exception e) {
					// A partial file would pass for the cached audio on the next opening.
					new File(audiofilePath).delete();
					errorMessage = "Keine Internetverbindung oder der Server reagiert nicht.";

					result.status = Constants.RESPONSE_STATUS_TIMEOUT;
					result.json = errorMessage;
				}

			}
			return "";
		}

		@Override
		public void onProgressUpdate(String... values) {
			// Expects values[0] to be an integer percentage as text.
			Log.d("ANDRO_ASYNC", values[0]);
			getDownloadProgress().setProgress(Integer.parseInt(values[0]));
		}

		@Override
		public void onPostExecute(String nothing) {
			try {
				// The status goes to Utils.processStatus and is then logged. The play layout is
				// re-enabled only when the status is neither error nor timeout.
				Utils.processStatus(app.getApplicationContext(), result);
				BaseLogger.getInstance(null).writeToLog(
						"Response" + result.json);

				if (result.status != Constants.RESPONSE_STATUS_ERROR && result.status != Constants.RESPONSE_STATUS_TIMEOUT)
					playLayout.setEnabled(true);

				closeDownloadProgressDialog();
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				BaseLogger.getInstance(null).writeToLog(
						"Localized message:\n" + e.getLocalizedMessage()
								+ "\n\nStackTrace:\n" + exceptionAsString);

				// The dialog is also closed when processing fails, so it never stays on screen.
				closeDownloadProgressDialog();
			}

		}
	}

	/**
	 * Indeterminate dialog shown while a status change is requested. Unlike the download dialog,
	 * the user can cancel it; otherwise it stays until closeRingProgressDialog runs.
	 */
	public void showRingProgressDialog(final String title, final String desc) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ringProgressDialog = ProgressDialog
						.show(getActivity(), title, desc, true);
				ringProgressDialog.setCancelable(true);
			}
		});
	}

	/**
	 * Posted to the UI thread, and it skips the dismiss when the dialog was never shown.
	 */
	public void closeRingProgressDialog() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (ringProgressDialog != null) {
					ringProgressDialog.dismiss();

				}
			}

		});
	}
}
