/*
 * Lists news kept in the local database and can open one item's details. onCreateView checks the
 * stored rows: if there are any and no item id was requested, loadNews fills the list at once;
 * otherwise a progress dialog is shown and MessagingRestService is started to fetch news, as
 * refreshClick also does. loadNews turns every row into a News object, binds the list through
 * NewsAdapter and, when news_id is set, opens the matching item with openNewsDetails. That method
 * replaces the fragment container and adds the change to the back stack.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.adapters.NewsAdapter;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.News;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.NewsDataSource;
import com.telnolor.cyberlink.webservices.MessagingRestService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class NewsFragment extends Fragment {
    ListView stickyList;
    NewsAdapter adapter;
    CyberLinkApp app;
    protected ProgressDialog ringProgressDialog;
    private FragmentCallback fragmentCallback;
    /**
     * An empty string means no item was requested; onCreate sets it and loadNews clears it after
     * opening a match.
     */
    String news_id;

    /**
     * clickDelegate is ignored; only the id is stored. An empty id means just show the list.
     */
    public static NewsFragment newInstance(Object clickDelegate, String id) {
        NewsFragment frag = new NewsFragment();
        Bundle args = new Bundle();

        args.putString("id", id);
        frag.setArguments(args);
        return frag;
    }

    public NewsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CyberLinkApp) getActivity().getApplicationContext();
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // The "" default lets the equalsIgnoreCase("") checks treat a missing id as "just show
            // the list".
            news_id = arguments.getString("id", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After inflating, the header's right button is switched to the refresh icon and tagged
        // "refresh"; onStop puts the back-button image back.
        View v = inflater.inflate(R.layout.news_layout, container, false);

        ((MainActivity) getActivity()).bh.setRightImageResource(R.drawable.button_refresh);
        ((MainActivity) getActivity()).bh.imageButtonRight.setTag("refresh");

        stickyList = (ListView) v.findViewById(R.id.task_list_listView);
        NewsDataSource cds = new NewsDataSource(getActivity().getApplicationContext());
        cds.open();
        Cursor list = cds.getAllNews();
        int icount = list.getCount();

        // Example: 5 stored rows with id "" load straight from the database; 5 rows with id "12"
        // fetch first; 0 rows fetch whatever the id.
        if (icount > 0 && news_id.equalsIgnoreCase("")) {
            list.moveToFirst();
            loadNews();
        } else {
            // The dialog is removed through closeRingProgressDialog.
            showRingProgressDialog("", getString(R.string.processing));

            MessagingRestService.startActionGetNews(app.getApplicationContext());
        }
        // This cursor only counts rows; loadNews opens its own data source and cursor.
        list.close();
        cds.close();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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
        fragmentCallback = null;
    }

    public void showRingProgressDialog(final String title, final String text) {
        // Posting to the UI thread lets these methods be called from any thread. The dialog is
        // indeterminate and the user can cancel it.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ringProgressDialog = ProgressDialog.show(getActivity(), title, text, true);
                ringProgressDialog.setCancelable(true);
            }
        });
    }

    public void closeRingProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The null check covers a close that arrives before any dialog was shown.
                if (ringProgressDialog != null)
                    ringProgressDialog.dismiss();
            }
        });
    }

    public void loadNews() {

        ArrayList<News> newsList = new ArrayList<News>();
        //GET DATA FROM DATABASE
        NewsDataSource cds = new NewsDataSource(getActivity().getApplicationContext());
        cds.open();
        Cursor list = cds.getAllNews();
        // At least one row is needed, because the do-while reads position 0 before testing
        // moveToNext. onCreateView only calls this method when the count is above zero.
        list.moveToFirst();
        do {
            News news = NewsDataSource.cursorToNews(list);
            newsList.add(news);
        } while (list.moveToNext());
        list.close();
        cds.close();

        adapter = new NewsAdapter(getActivity(), R.layout.news_item, newsList);
        stickyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Ids are compared as strings, case-insensitively, and only the first match is opened;
        // the id is then forgotten, so back from the details shows the list.
        if (!news_id.equalsIgnoreCase("")) {
            for (int i = 0; i < newsList.size(); i++) {
                // String.valueOf turns a numeric id such as 12 into "12" before it is compared
                // with news_id.
                if (news_id.equalsIgnoreCase(String.valueOf(newsList.get(i).getNews_id()))) {
                    openNewsDetails(newsList.get(i));
                    news_id = "";
                    break;
                }
            }
        }
    }

    public void openNewsDetails(News news) {
        Fragment newFragment = NewsDetailsFragment.newInstance(news);

        // The "news_details" tag lets the fragment manager find the details fragment by name.
        addFragmentToStack(newFragment, "news_details");
    }


    void addFragmentToStack(Fragment newFragment, String tag) {
        // Create a new transaction
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // The four animations are enter, exit, pop enter and pop exit, so going back slides in the
        // opposite direction.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

        // Replace whatever is in the fragment_container view with this
        // fragment,
        // and add the transaction to the back stack
        ft.replace(R.id.fragmentContainer, newFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // With a null back-stack name, Back pops this transaction and brings the list back.
        ft.addToBackStack(null);

        // Commit the transaction
        ft.commit();
    }


    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) getActivity()).bh.setRightImageResource(R.drawable.back_button);
    }

    public void refreshClick() {
        // Repeats the fetch branch of onCreateView, whether or not rows or an id are present.
        showRingProgressDialog("", getString(R.string.processing));

        MessagingRestService.startActionGetNews(app.getApplicationContext());
    }
}
