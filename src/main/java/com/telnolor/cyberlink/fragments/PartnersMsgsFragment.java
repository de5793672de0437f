/*
 * Shows the partner messages for one direction, sent or received, chosen by the isSent flag passed
 * to newInstance. When the view is created it counts the matching rows in the local
 * MessageDataSource. With none, it opens a progress dialog and asks MessagingRestService to fetch
 * the list; otherwise it loads the rows into a PartnersMsgsAdapter and sets up swiping. The
 * refresh button always fetches, whatever is stored locally. Tapping a message row replaces the
 * container with AnfragenDetailsFragment on the back stack, and poke and delete start service
 * requests behind the same progress dialog. The load, dialog, poke-icon and delete-update methods
 * are public, so the list and dialog can be updated from outside the fragment.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.adapters.PartnersMsgsAdapter;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.BaseSwipeListViewListener;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.utils.SwipeListView;
import com.telnolor.cyberlink.webservices.MessagingRestService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class PartnersMsgsFragment extends Fragment
{
    TextView headerTxt;
    /**
     * Swipe-enabled list that shows the messages; its listener and offsets are set again by
     * setListEvents after each load.
     */
    SwipeListView stickyList;
    /**
     * A new adapter replaces this one on every load, and it stays null until one of the load
     * methods has run.
     */
    PartnersMsgsAdapter adapter;
    CyberLinkApp app;
    private FragmentCallback fragmentCallback;
    /**
     * Picks the sent or the received branch everywhere in this class; it stays false when no
     * arguments were given.
     */
    boolean isSent = false;
    /**
     * Holds only the most recently shown dialog, which is the one closeRingProgressDialog
     * dismisses.
     */
    protected ProgressDialog ringProgressDialog;

    /**
     * The flag goes into the arguments bundle, so onCreate reads it back when the fragment is
     * recreated.
     */
    public static PartnersMsgsFragment newInstance(boolean isSent)
    {
        PartnersMsgsFragment frag = new PartnersMsgsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSent", isSent);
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
            isSent = getArguments().getBoolean("isSent");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.partners_msgs_layout, container, false);
        stickyList = (SwipeListView) v.findViewById(R.id.task_list_listView);
        headerTxt = (TextView) v.findViewById(R.id.headerTxt);
        ImageView refresh = (ImageView) v.findViewById(R.id.refresh);
        // Unlike the initial load, refresh never looks at the local store: it always starts a
        // service request and leaves a progress dialog open until closeRingProgressDialog is
        // called.
        refresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getActivity()).loginError();
                if(isSent)
                {
                    showRingProgressDialog("", getString(R.string.processing));
                    MessagingRestService.startActionGetPartnersSentList(app.getApplicationContext());
                }
                else
                {
                    showRingProgressDialog("", getString(R.string.processing));
                    MessagingRestService.startActionGetPartnersRcvList(app.getApplicationContext());
                }
            }
        });
        if(isSent)
        {
            headerTxt.setText(getString(R.string.mitt_gesen_1));
        }
        else
        {
            headerTxt.setText(getString(R.string.mitt_empfan_1));
        }

        if(isSent)
        {
            // Only the row count is needed here, so the cursor and data source are closed at once;
            // the load methods open their own.
            MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
            cds.open();
            Cursor list = cds.getAllPartnersSent();
            int icount = list.getCount();
            list.close();
            cds.close();
            // An empty store leads to a fetch instead of a load, because the load methods expect
            // at least one row.
            if(icount <= 0)
            {
                showRingProgressDialog("", getString(R.string.processing));
                MessagingRestService.startActionGetPartnersSentList(app.getApplicationContext());
            }
            else
            {
                loadMessagesSent();
            }
        }
        else
        {
            MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
            cds.open();
            Cursor list = cds.getAllPartnersRcv();
            int icount = list.getCount();
            list.close();
            cds.close();
            if(icount <= 0)
            {
                showRingProgressDialog("", getString(R.string.processing));
                MessagingRestService.startActionGetPartnersRcvList(app.getApplicationContext());
            }
            else
            {
                loadMessagesRcv();
            }
        }

        return v;
    }


    /**
     * Turns each received-partner row into a Message, binds the list to a new PartnersMsgsAdapter
     * and then sets up the swipe listener again. The do-while reads the first row before it tests
     * for one, so the cursor must hold at least one row, as onCreateView ensures.
     */
    public void loadMessagesRcv()
    {

        ArrayList<Message> messages = new ArrayList<Message>();

        MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
        cds.open();
        Cursor list = cds.getAllPartnersRcv();
        list.moveToFirst();
        do
        {
            Message message = MessageDataSource.cursorToMessage(list);
            messages.add(message);
        } while (list.moveToNext());
        list.close();
        cds.close();
        adapter = new PartnersMsgsAdapter(getActivity(), R.layout.task_list_row_swipe_layout, messages);
        stickyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setListEvents();
        ((MainActivity) getActivity()).onLoadShowBubbles();

    }


    /**
     * Works like loadMessagesRcv but over the sent-partner rows, with the same need for at least
     * one row.
     */
    public void loadMessagesSent()
    {
        ArrayList<Message> messages = new ArrayList<Message>();

        MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
        cds.open();
        Cursor list = cds.getAllPartnersSent();
        list.moveToFirst();
        do
        {
            Message message = MessageDataSource.cursorToMessage(list);
            messages.add(message);
        } while (list.moveToNext());
        list.close();
        cds.close();
        adapter = new PartnersMsgsAdapter(getActivity(), R.layout.task_list_row_swipe_layout, messages);
        stickyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setListEvents();
        ((MainActivity) getActivity()).onLoadShowBubbles();
    }


    /**
     * Any exception while configuring the list is swallowed, so a failure leaves the list without
     * swipe handling but does not crash the screen.
     */
    public void setListEvents()
    {
        try
        {
            stickyList.setSwipeListViewListener(new BaseSwipeListViewListener()
            {
                @Override
                public void onClickFrontView(int position)
                {
                    Log.d("swipe", String.format("onClickFrontView %d", position));
                    Message selected = (Message) stickyList.getItemAtPosition(position);
                    // Rows flagged as sections are ignored; only ordinary message rows open the
                    // detail screen.
                    if(selected != null && selected.getIsSection() != 1)
                    {
                        openDetails(selected);
                    }
                }


                @Override
                public void onClickBackView(int position)
                {
                    Log.d("swipe", String.format("onClickBackView %d", position));
                }
            });

            stickyList.setSwipeMode(3);
            stickyList.setSwipeActionLeft(0);
            stickyList.setSwipeActionRight(0);
            stickyList.setAnimationTime(50); // Animation time
            stickyList.setSwipeOpenOnLongPress(false);

            // The list width is 0 until layout has happened, so the offset is computed on the
            // first global layout. The listener removes itself so the computation runs once.
            ViewTreeObserver viewTreeObserver = stickyList.getViewTreeObserver();
            if (viewTreeObserver.isAlive())
            {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        stickyList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        updateSwipeListViewOffsetsPosition();
                    }
                });
            }
        }
        catch (Exception ex)
        {

        }
    }


    // Fragment management
    void addFragmentToStack(Fragment newFragment, String tag)
    {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Specify custom animations
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Replace whatever is in the fragment container with this fragment
        // and add the transaction to the back stack so the user can navigate back
        ft.replace(R.id.fragmentContainer, newFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the host activity does not implement FragmentCallback, the stack trace is written
            // to the BaseLogger log and a ClassCastException is thrown again, which stops the
            // attach.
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
        // Drops the callback reference so the fragment no longer holds the detached activity.
        fragmentCallback = null;
    }


    public void updateSwipeListViewOffsetsPosition()
    {
        // Example: a list 1080 px wide at density 2.0 gets 1080 - 238 = 842 px as its left offset.
        stickyList.setOffsetLeft(stickyList.getWidth() - dpToPx(119));
    }


    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel: 119 dp at density 1.5 is 178.5 +
        // 0.5 = 179.0, giving 179 px, and at density 2.0 it is 238.5, giving 238 px.
        int px = (int) (dp * displayMetrics.density + 0.5);
        return px;
    }


    public void showRingProgressDialog(final String title, final String text)
    {
        // Posted to the UI thread so it can be called from any thread; the dialog is
        // indeterminate, and the user can cancel it.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ringProgressDialog = ProgressDialog.show(getActivity(), title, text, true);
                ringProgressDialog.setCancelable(true);
            }
        });
    }


    public void closeRingProgressDialog()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The field is null until a dialog has been shown, so a close before any show does
                // nothing.
                if (ringProgressDialog != null)
                {
                    ringProgressDialog.dismiss();
                }
            }
        });
    }


    public void pokeMessage(String id, int pos)
    {
        ((MainActivity) getActivity()).loginError();
        showRingProgressDialog("", getString(R.string.processing));
        // The list position is passed to the service together with the message id.
        MessagingRestService.startActionPoke(app.getApplicationContext(), id, pos);
    }


    public void deleteMessage(String id, int pos)
    {
        ((MainActivity) getActivity()).loginError();
        showRingProgressDialog("", getString(R.string.processing));
        // The position sent with the id is the kind of adapter position that updateListAfterDelete
        // takes to remove a row.
        MessagingRestService.startActionDelete(app.getApplicationContext(), id, pos);
    }


    /**
     * pos is an adapter position; child indexes count from the first visible row, so the icon only
     * changes when that row is on screen; any failure is ignored.
     */
    public void setPokeIcon(int pos)
    {
        try
        {
            ImageButton poke = (ImageButton) stickyList.getChildAt(pos - stickyList.getFirstVisiblePosition()).findViewById(R.id.task_list_row_pokeButton);
            poke.setImageResource(R.drawable.icon_check_white);
        }
        catch (Exception e)
        {
        }
    }


    public void updateListAfterDelete(int pos)
    {
        try
        {
            // Failures are ignored, including the null adapter when no load has run yet.
            adapter.deleteItem(pos);
        }
        catch (Exception e)
        {
        }
    }

    public void openDetails(Message msg)
    {
        // Both branches open the same detail fragment on the back stack with the message type,
        // passing 2 for the sent list and 1 for the received list.
        if(isSent)
        {
            Fragment newFragment = AnfragenDetailsFragment.newInstance(msg, 2, msg.getMessage_type(), false);
            addFragmentToStack(newFragment, "anfragen_details");
        }
        else
        {
            Fragment newFragment = AnfragenDetailsFragment.newInstance(msg, 1, msg.getMessage_type(), false);
            addFragmentToStack(newFragment, "anfragen_details");
        }
    }

}
