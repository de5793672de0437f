/*
 * Shows one news item handed over as a Parcelable under the "news" key. newInstance packs the item
 * into the arguments, onCreate reads it back, and onCreateView fills the title, date and body
 * views from it, drawing the first line of a multi-line body in bold. The hosting activity must
 * implement FragmentCallback, and the reference to it is held only between attach and detach.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.News;
import com.telnolor.cyberlink.utils.CyberLinkApp;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NewsDetailsFragment extends Fragment {

	CyberLinkApp app;
	News selectedNews;
	private FragmentCallback fragmentCallback;

	/**
	 * Use this factory method to create a new instance of this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment NewsDetailsFragment.
	 */
	public static NewsDetailsFragment newInstance(Parcelable obj) {
		NewsDetailsFragment frag = new NewsDetailsFragment();
		Bundle args = new Bundle();
		// The key "news" must match the one read back in onCreate.
		args.putParcelable("news", obj);
		frag.setArguments(args);
		return frag;
	}

	public NewsDetailsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CyberLinkApp) getActivity().getApplicationContext();

		if (getArguments() != null) {
			// Reads back the object that newInstance stored under the same key.
			selectedNews = getArguments().getParcelable("news");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.news_details, container, false);

		TextView title = (TextView) v.findViewById(R.id.title);
		TextView date = (TextView) v.findViewById(R.id.date);
		TextView text = (TextView) v.findViewById(R.id.text);

		title.setText(selectedNews.getTitle());

		try {
			// An empty formatted date leaves the date view as the layout defines it, and any
			// exception here is caught so the title and body still render.
			if (!selectedNews.getFormatted_date().isEmpty()) {
				date.setText(selectedNews.getFormatted_date());
			}
		} catch (Exception e) {

		}

		try {
			// Example: "Headline\nBody" splits into two lines, so size is 8 and only "Headline"
			// becomes bold. A single-line body, or "Headline\n" (split drops trailing empty
			// strings), is shown plain.
			String[] lines = selectedNews.getText().split("\n");
			if (lines != null && lines.length > 1) {
				String match = lines[0];

				int size = match.length();
				// The span is laid over the full original text, so the body keeps its line breaks.
				SpannableString spannablecontent = new SpannableString(selectedNews.getText());
				spannablecontent.setSpan(new StyleSpan(Typeface.BOLD), 0, size, 0);

				text.setText(spannablecontent);
			} else {
				text.setText(selectedNews.getText());
			}
		} catch (Exception e) {
		}

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement FragmentCallback, the stack trace is written
			// through BaseLogger and a new ClassCastException stops the attach.
			fragmentCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();

			BaseLogger.getInstance(getActivity().getApplicationContext()).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);

			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the field keeps the fragment from holding the detached activity.
		fragmentCallback = null;
	}

}
