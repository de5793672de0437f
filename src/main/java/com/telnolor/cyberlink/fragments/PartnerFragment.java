/*
 * Shows the locally stored partners as pages of a ViewPager, with a search bar and two buttons
 * that open the received or sent message lists. onCreate fills the pager from the partners
 * database, or shows a progress dialog and starts a remote partner fetch when nothing is stored or
 * a message id was passed in. The search action, performSearch and the clear icon re-query the
 * database and refill the adapter through the two loadPartners methods. The msg_id field is shared
 * by these loads: after a load it can open the matching message list, and it is reset once
 * matched.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.adapters.PartnersPageAdapter;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.models.Partners;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.utils.PartnersDataSource;
import com.telnolor.cyberlink.webservices.MessagingRestService;
import com.telnolor.cyberlink.webservices.SettingsRestService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class PartnerFragment extends Fragment {

    /**
     * Updated by PageListener and applied again in onCreateView, so a rebuilt view reopens the
     * last selected page instead of page 0.
     */
    int currentPage = 0;
    /**
     * Built in onCreate, before any view exists, because onCreate may already fill it through
     * loadPartners.
     */
    public PartnersPageAdapter myPagerAdapter;
    ViewPager viewPager;
    Button rcvBtn;
    Button sentBtn;
    LinearLayout topLayout;
    EditText editSearch;
    ImageView clearImg;
    LinearLayout searchLayout;
    private FragmentCallback fragmentCallback;
    /**
     * Assigned only inside the UI-thread runnable of showRingProgressDialog, so
     * closeRingProgressDialog must allow it to still be null.
     */
    protected ProgressDialog ringProgressDialog;
    CyberLinkApp app;
    /**
     * A non-empty value means that after partners load, the matching message list is opened once;
     * an empty string means no message is pending.
     */
    String msg_id;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PartnerFragment.
     */
    public static PartnerFragment newInstance(Object clickDelegate, String id) {
        // clickDelegate is ignored; only id is stored, under the "id" argument key.
        PartnerFragment fragment = new PartnerFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    public PartnerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a CyberLinkApp, or this cast throws ClassCastException.
        app = (CyberLinkApp) getActivity().getApplicationContext();
        myPagerAdapter = new PartnersPageAdapter(getActivity());
        if (getArguments() != null) {
            // The "" default makes a missing key look the same as having no pending message.
            msg_id = getArguments().getString("id", "");
        }
        PartnersDataSource cds = new PartnersDataSource(getActivity().getApplicationContext());
        cds.open();
        // The empty filter is the same one loadPartners passes when it reads the full list.
        Cursor list = cds.getAllPartners("");
        int icount = list.getCount();
        // Local data is used only when partners are stored and no message is pending; for example,
        // 3 stored rows with msg_id "" load at once, while 3 rows with msg_id "42" or 0 rows start
        // the remote fetch behind the progress dialog, which this class never closes itself.
        if (icount > 0 && msg_id.equalsIgnoreCase("")) {
            list.moveToFirst();
            loadPartners();
        } else {
            showRingProgressDialog("", getString(R.string.processing));
            MessagingRestService.startActionGetPartners(app.getApplicationContext(), "");
        }
        // The cursor and the data source are closed in both branches, after the count check.
        list.close();
        cds.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.partner_layout, container, false);
        ((MainActivity) getActivity()).bh.setRightImageResource(R.drawable.icon_search_blue);
        ((MainActivity) getActivity()).bh.imageButtonRight.setTag("blue");
        // initUI must run before the adapter check below, since it assigns viewPager.
        initUI(v);

        if (myPagerAdapter != null) {
            // The adapter is set before setCurrentItem, because the pager can only move to a page
            // its adapter provides.
            viewPager.setAdapter(myPagerAdapter);
            viewPager.setCurrentItem(currentPage);
        }
        return v;
    }

    public void initUI(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.myviewpager);
        rcvBtn = (Button) v.findViewById(R.id.button1);
        sentBtn = (Button) v.findViewById(R.id.button2);
        // With clipping off, page content drawn outside the pager's padding stays visible next to
        // the current page.
        viewPager.setClipToPadding(false);
        viewPager.setClipChildren(false);
        // 13 dp is turned into pixels for the current screen, e.g. 26 px at density 2.0.
        viewPager.setPageMargin(convertDip2Pixels(app.getApplicationContext(), 13));
        viewPager.setOnPageChangeListener(new PageListener());
        searchLayout =(LinearLayout) v.findViewById(R.id.searchLayout) ;
        topLayout =(LinearLayout) v.findViewById(R.id.topLayout) ;
        editSearch = (EditText) v.findViewById(R.id.searchEdit);
        clearImg = (ImageView) v.findViewById(R.id.clearImg);

        rcvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).loginError();
                // false opens the received list, the same meaning loadPartners gives it, and it
                // slides in from the left.
                Fragment newFragment = PartnersMsgsFragment.newInstance(false);
                addFragmentToStackInLeft(newFragment, "partners_msgs");
            }
        });

        sentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).loginError();
                // true opens the sent list, sliding in from the right.
                Fragment newFragment = PartnersMsgsFragment.newInstance(true);
                addFragmentToStack(newFragment, "partners_msgs");
            }
        });
        clearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the field, hides the keyboard, then reloads the full unfiltered list.
                editSearch.setText("");
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                loadPartners();
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; any other action returns false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((MainActivity) getActivity()).loginError();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                    // Pages are cleared before the query, so a search with no matching row leaves
                    // the pager empty, because loadPartners(Cursor) runs only when rows exist.
                    if (myPagerAdapter != null) {
                        myPagerAdapter.cleanPages();
                        myPagerAdapter.notifyDataSetChanged();
                    }
                    PartnersDataSource cds = new PartnersDataSource(getActivity().getApplicationContext());
                    cds.open();

                    // The typed text is the filter; this cursor is closed here, not by
                    // loadPartners(Cursor).
                    Cursor list = cds.getAllPartners(editSearch.getText().toString());
                    if (list != null) {
                        int icount = list.getCount();
                        if (icount > 0) {
                            loadPartners(list);
                        }
                        list.close();
                    }
                    cds.close();


                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * applyDimension returns a float, and the cast truncates it; e.g. 13 dp at density 1.5 gives
     * 19.5, which becomes 19.
     */
    public static int convertDip2Pixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Invalidates the pager, then empties the adapter and notifies it so the pager drops its
     * pages.
     */
    protected void clearPageViewer() {
        viewPager.invalidate();
        myPagerAdapter.cleanPages();
        myPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces whatever is in fragmentContainer and records the step on the back stack, so Back
     * pops the new fragment and this one returns; the new screen enters from the right, and the
     * pop animation runs the other way.
     */
    void addFragmentToStack(Fragment newFragment, String tag) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.fragmentContainer, newFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same as addFragmentToStack, but the slide directions are mirrored, so the new screen enters
     * from the left.
     */
    void addFragmentToStackInLeft(Fragment newFragment, String tag) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.fragmentContainer, newFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Reads every stored partner, replaces the adapter contents only when at least one row exists,
     * requests fresh settings, then handles a pending msg_id.
     */
    public void loadPartners() {
        ArrayList<Partners> partners = new ArrayList<>();
        PartnersDataSource cds = new PartnersDataSource(getActivity().getApplicationContext());
        cds.open();
        Cursor list = cds.getAllPartners("");
        // moveToFirst is false on an empty cursor, which skips the loop and leaves the list empty.
        if (list.moveToFirst()) {
            do {
                Partners partner = cds.cursorToPartners(list);
                partners.add(partner);
            } while (list.moveToNext());
        }
        list.close();
        cds.close();

        // With zero rows the adapter keeps its previous pages rather than being emptied.
        if (partners != null && partners.size() > 0) {
            myPagerAdapter.cleanPages();
            myPagerAdapter.addToList(partners);
            myPagerAdapter.notifyDataSetChanged();
        }
        // Settings are requested again on every load, including each search and each clear.
        SettingsRestService.startActionGetSettings(app.getApplicationContext());
        // When a message id was given, the code checks whether the first matching stored message
        // has a sender. A sender means it was received and opens the received list; no sender
        // opens the sent list. The id is then forgotten, so later reloads do not push the message
        // screen again.
        if (!msg_id.equalsIgnoreCase("")) {

            ArrayList<Message> msgs = new ArrayList<>();
            MessageDataSource messageCds = new MessageDataSource(getActivity().getApplicationContext());
            messageCds.open();
            Cursor messageList = messageCds.checkIfMessageSentOrRcv(msg_id);
            if (messageList.moveToFirst()) {
                do {
                    Message message = messageCds.cursorToMessage(messageList);
                    msgs.add(message);
                } while (messageList.moveToNext());
            }
            messageList.close();
            messageCds.close();
            // When no stored message matches, msg_id stays set, so the next load checks it again.
            if (msgs.size() > 0) {
                Message matched = msgs.get(0);
                msg_id = "";
                if (matched.getSender()!=null && !matched.getSender().equalsIgnoreCase("")) {
                    Fragment newFragment = PartnersMsgsFragment.newInstance(false);
                    addFragmentToStack(newFragment, "partners_msgs");
                }
                else {
                    Fragment newFragment = PartnersMsgsFragment.newInstance(true);
                    addFragmentToStack(newFragment, "partners_msgs");
                }
            }
        }
    }
    /**
     * Works like loadPartners() but takes its rows from a cursor the caller owns and closes; the
     * data source opened here only serves cursorToPartners and is closed before returning.
     */
    public void loadPartners(Cursor list) {
        ArrayList<Partners> partners = new ArrayList<>();
        PartnersDataSource cds = new PartnersDataSource(getActivity().getApplicationContext());
        cds.open();

        // moveToFirst rewinds the cursor, so rows are read from the start even if the caller
        // already moved it, as onCreate does.
        if (list.moveToFirst()) {
            do {
                Partners partner = cds.cursorToPartners(list);
                partners.add(partner);
            } while (list.moveToNext());
        }
        cds.close();

        if (partners != null && partners.size() > 0) {
            myPagerAdapter.cleanPages();
            myPagerAdapter.addToList(partners);
            myPagerAdapter.notifyDataSetChanged();
        }
        SettingsRestService.startActionGetSettings(app.getApplicationContext());
        // Same pending-message check as in loadPartners(): the first matching message picks the
        // received or sent list, and msg_id is then cleared.
        if (!msg_id.equalsIgnoreCase("")) {

            ArrayList<Message> msgs = new ArrayList<>();
            MessageDataSource messageCds = new MessageDataSource(getActivity().getApplicationContext());
            messageCds.open();
            Cursor messageList = messageCds.checkIfMessageSentOrRcv(msg_id);
            if (messageList.moveToFirst()) {
                do {
                    Message message = messageCds.cursorToMessage(messageList);
                    msgs.add(message);
                } while (messageList.moveToNext());
            }
            messageList.close();
            messageCds.close();
            if (msgs.size() > 0) {
                Message matched = msgs.get(0);
                msg_id = "";
                if (matched.getSender()!=null && !matched.getSender().equalsIgnoreCase("")) {
                    Fragment newFragment = PartnersMsgsFragment.newInstance(false);
                    addFragmentToStack(newFragment, "partners_msgs");
                }
                else {
                    Fragment newFragment = PartnersMsgsFragment.newInstance(true);
                    addFragmentToStack(newFragment, "partners_msgs");
                }
            }
        }
    }

    /**
     * Passes the cached lead-sending permission value to the adapter; it does nothing while the
     * adapter has not been created.
     */
    public void updateSendBlueButton() {
        if (myPagerAdapter != null) {
            int can = DataCache.getCanSendLeads(app.getApplicationContext());
            myPagerAdapter.setCanSendLeads(can);
        }
    }

    /**
     * Posted to the UI thread so it may be called from any thread; the dialog is indeterminate,
     * and setCancelable(true) lets Back dismiss it.
     */
    public void showRingProgressDialog(final String title, final String text) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ringProgressDialog = ProgressDialog.show(getActivity(), title, text,
                        true);
                ringProgressDialog.setCancelable(true);
            }
        });
    }

    /**
     * Dismisses on the UI thread as well, so it is queued after any show that was posted earlier.
     */
    public void closeRingProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (ringProgressDialog != null)
                    ringProgressDialog.dismiss();
            }
        });
    }


    /**
     * The host activity must implement FragmentCallback; if not, the cast failure is logged with
     * its stack trace and a new ClassCastException is thrown, so attaching fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            fragmentCallback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            // The stack trace is printed into a StringWriter so it can go into the log as one
            // string.
            Writer writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            String exceptionAsString = writer.toString();
            BaseLogger.getInstance(getActivity().getApplicationContext()).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStop() {
        // Sets the back_button drawable when the fragment stops, replacing the search icons set in
        // onCreateView and showHideSearchBar.
        super.onStop();
        ((MainActivity) getActivity()).bh.setRightImageResource(R.drawable.back_button);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being reached through this
        // callback.
        fragmentCallback = null;
    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {

        public void onPageSelected(int position) {
            // Stored so onCreateView can restore the selected page after the view is recreated.
            currentPage = position;

        }
    }

    /**
     * Switches between the search bar and the top layout; the "blue" and "black" tags record which
     * icon is shown. If neither layout is visible, nothing happens.
     */
    public void showHideSearchBar () {

        if (searchLayout.getVisibility()==View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
            searchLayout.setVisibility(View.GONE);
            ((MainActivity) getActivity()).bh.setRightImageResource(R.drawable.icon_search_blue);
            ((MainActivity) getActivity()).bh.imageButtonRight.setTag("blue");
            topLayout.setVisibility(View.VISIBLE);
            // The field is cleared so the next opened search starts empty; loadPartners uses the
            // empty filter in any case.
            editSearch.setText("");
            loadPartners();
        }
        else if (topLayout.getVisibility() == View.VISIBLE) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Forces the keyboard open so the user can type as soon as the bar appears.
            inputMethodManager.toggleSoftInputFromWindow(editSearch.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            searchLayout.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).bh.setRightImageResource(R.drawable.icon_search_black);
            ((MainActivity) getActivity()).bh.imageButtonRight.setTag("black");
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the same filtered query as the keyboard search action, but can be started from outside
     * this fragment, and it skips the loginError call.
     */
    public void performSearch () {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        if (myPagerAdapter != null) {
            myPagerAdapter.cleanPages();
            myPagerAdapter.notifyDataSetChanged();
        }
        PartnersDataSource cds = new PartnersDataSource(getActivity().getApplicationContext());
        cds.open();
        Cursor list = cds.getAllPartners(editSearch.getText().toString());
        // A null cursor loads nothing, which leaves the pager empty after the cleanPages step
        // above.
        if (list != null) {
            int icount = list.getCount();
            if (icount > 0) {
                loadPartners(list);
            }
            list.close();
        }
        cds.close();



    }

    public void sendMessage(Partners p) {
        // The partner type and the false flag select the plain message mode of SendenMessageFragment.
        Fragment newFragment = SendenMessageFragment.newInstance(Constants.MSG_TYPE_PARTNERS, p, false);
        addFragmentToStack(newFragment, "anfragen_senden");
    }

    public void sendLeadMessage(Partners p) {
        // The lead type and the true flag select the lead message mode, which is tied to the
        // permission set in updateSendBlueButton.
        Fragment newFragment = SendenMessageFragment.newInstance(Constants.MSG_TYPE_LEADS, p, true);
        addFragmentToStack(newFragment, "anfragen_senden");
    }
}
