/*
 * Binds a list of Message rows into a ListView that mixes two row layouts: section headers, chosen
 * by a message's isSection flag, and request rows showing email, description, date and two status
 * images. getView inflates or reuses a row, caches its child views in a ViewHolder kept as the
 * view's tag, then fills it by type. Poke, delete and refresh clicks look up the fragment tagged
 * "anfragen" through the hosting MainActivity. They forward the message id and row position to it
 * only while that fragment is a visible AnfragenFragment. The list passed in is read and changed
 * directly by getCount, getItem and deleteItem.
 */
package com.telnolor.cyberlink.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.interfaces.SimpleDialogCallback;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.Utils;

import java.util.ArrayList;

public class AnfragenAdapter extends ArrayAdapter<Message>{

    private LayoutInflater inflater;
    /**
     * The same list object handed to the constructor and to the base ArrayAdapter; every count,
     * lookup and removal here goes through it, so changes made to it elsewhere show only after
     * notifyDataSetChanged.
     */
    private ArrayList<Message> msgs;
    /**
     * Layout resources inflated in getView: layoutId for request rows, headerId for section header
     * rows.
     */
    private int layoutId;
    private Context context;
    private int headerId;

    /**
     * View type ids returned by getItemViewType; they must stay within 0..getViewTypeCount()-1,
     * since the ListView uses them as indexes into its recycle pools.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Resource id 0 goes to the base class because getView inflates listLayoutId or headerLayoutId
     * itself. The context is later cast to MainActivity in deleteItem and in every click handler,
     * so it must be that activity.
     */
    public AnfragenAdapter(Context context, int listLayoutId, int headerLayoutId, ArrayList<Message> msgsList) {
        super(context, 0, msgsList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        layoutId = listLayoutId;
        headerId = headerLayoutId;
        msgs = msgsList;
    }

    @Override
    public int getCount() {
        return msgs.size();
    }

    @Override
    public Message getItem(int position) {
        return msgs.get(position);
    }

    /**
     * Both the removal and the refresh are posted together to the UI thread, so any thread may
     * call this; pos must still be within 0..size-1 when the Runnable runs, or remove throws.
     */
    public void deleteItem(final int pos)
    {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgs.remove(pos);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the position, so an id names a slot rather than a message and shifts once deleteItem
     * removes an earlier row.
     */
    @Override
    public long getItemId(int position) {
            return position;
    }

    /**
     * Two recycle pools, one per layout, so a convertView handed back always comes from a row of
     * the same type and its tag holds the fields that type fills.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * isSection equal to 1 marks a header; any other value, for example 0, gives a normal request
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        return (msgs.get(position).getIsSection() == 1 ? TYPE_SEPARATOR : TYPE_ITEM);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Final copy of the row index captured by the poke and delete listeners; since the
        // listeners are replaced on every bind, a reused view reports the position it was last
        // bound to.
        final int taskPosition = position;

        ViewHolder holder = null;
        int type = getItemViewType(position);

        // Only a fresh view is inflated and has its children looked up; each ViewHolder fills just
        // the fields of its own type and leaves the others null.
        if (convertView == null)
        {
            holder = new ViewHolder();
            switch (type)
            {
                case TYPE_ITEM:
                    convertView = inflater.inflate(layoutId, parent, false);
                    convertView.setEnabled(true);
                    holder.msgTxt = (TextView) convertView.findViewById(R.id.task_list_row_title_textView);
                    holder.mailTxt = (TextView) convertView.findViewById(R.id.task_list_row_owner_textView);
                    holder.dateTxt = (TextView) convertView.findViewById(R.id.task_list_row_duedate_textView);
                    holder.stickyItemImg = (ImageView) convertView.findViewById(R.id.task_list_row_status_imageView);
                    holder.swipeImg = (ImageView) convertView.findViewById(R.id.task_list_row_swipe_imageView);
                    holder.task_list_row_pokeButton = (ImageButton) convertView.findViewById(R.id.task_list_row_pokeButton);
                    holder.task_list_row_deleteButton = (ImageButton) convertView.findViewById(R.id.task_list_row_deleteButton);
                    break;

                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(headerId, parent, false);
                    convertView.setEnabled(false);
                    convertView.setClickable(false);
                    holder.headerTxt = (TextView) convertView.findViewById(R.id.headerTxt);
                    holder.headerImg = (ImageView) convertView.findViewById(R.id.headerImg);
                    holder.refresh = (ImageView) convertView.findViewById(R.id.refresh);
                    break;
            }
            convertView.setTag(holder);
        }
        else
        {
            // The cast and the fields used below match because the pool is per type, see
            // getViewTypeCount.
            holder = (ViewHolder) convertView.getTag();
        }

        switch (type)
        {
            case TYPE_ITEM:
                holder.mailTxt.setText(msgs.get(position).getEmail());

                // The status string is compared with the Constants codes turned into strings: NEW
                // and FAIL both show red, DONE green, READ yellow. getStatus must not be null
                // here, and a status outside these four sets neither image.
                if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_NEW)))
                {
                    holder.stickyItemImg.setImageResource(R.drawable.circle_red);
                    holder.swipeImg.setImageResource(R.drawable.swipe_red_left);
                }
                else  if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_DONE)))
                {
                    holder.stickyItemImg.setImageResource(R.drawable.circle_green);
                    holder.swipeImg.setImageResource(R.drawable.swipe_green_left);

                }
                else if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_FAIL)))
                {
                    holder.stickyItemImg.setImageResource(R.drawable.circle_red);
                    holder.swipeImg.setImageResource(R.drawable.swipe_red_left);

                }
                else if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_READ)))
                {
                    holder.stickyItemImg.setImageResource(R.drawable.circle_yellow);
                    holder.swipeImg.setImageResource(R.drawable.swipe_yellow_left);
                }

                // Set first so the date block below can overwrite it when the description is
                // blank.
                holder.msgTxt.setText(msgs.get(position).getDescription());

                // When a date is present it also stands in for an empty, blank or literal "null"
                // description. Without a date, dateTxt is cleared.
                try
                {
                    if (msgs.get(position).getFormatted_date() != null && !msgs.get(position).getFormatted_date().isEmpty())
                    {
                        holder.dateTxt.setText(msgs.get(position).getFormatted_date());

                        // Wenn description null ist, einfach nur das Datum in der ersten Zeile anzeigen
                        if(msgs.get(position).getDescription() == null || msgs.get(position).getDescription().isEmpty() || msgs.get(position).getDescription().equalsIgnoreCase("") || msgs.get(position).getDescription().equalsIgnoreCase("null"))
                            holder.msgTxt.setText(msgs.get(position).getFormatted_date());
                    }
                    else
                    {
                        holder.dateTxt.setText("");
                    }
                }
                catch(Exception ex){}

                // The row's Message is stored as the button's tag and read back on click;
                // taskPosition goes along so the fragment can address the row.
                holder.task_list_row_pokeButton.setImageResource(R.drawable.icon_poke);
                holder.task_list_row_pokeButton.setTag(getItem(position));
                holder.task_list_row_pokeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click does nothing unless the fragment tagged "anfragen" exists, is an
                        // AnfragenFragment and is visible.
                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                        if (fragment != null && fragment instanceof AnfragenFragment && fragment.isVisible()) {
                            Message msg = (Message) v.getTag();

                            if (msg != null) {
                                // The id is sent as a string; any exception from pokeMessage is
                                // caught here and not passed on.
                                try{
                                    ((AnfragenFragment) fragment).pokeMessage(String.valueOf(msg.getId()), taskPosition);
                                }
                                catch(Exception ex){}
                            }
                        }
                    }
                });

                holder.task_list_row_deleteButton.setTag(getItem(position));
                holder.task_list_row_deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                        if (fragment != null && fragment instanceof AnfragenFragment && fragment.isVisible()) {
                            final Message msg = (Message) v.getTag();
                            if (msg != null) {
                                try {
                                    // Deleting needs stored login data: both email and password
                                    // from DataCache, read through the activity's app application
                                    // context, must be non-empty; otherwise the OK dialog with the
                                    // not_login text is shown.
                                    if(!DataCache.getEmail(((MainActivity)context).app.getApplicationContext()).isEmpty() && !DataCache.getPassword(((MainActivity)context).app.getApplicationContext()).isEmpty())
                                    {
                                        // Asks for confirmation; only the yes button calls
                                        // deleteMessage with the message id and the row position,
                                        // while no just closes the dialog.
                                        Utils.getAlertDialogWithYesNoButton((MainActivity) context, "", context.getString(R.string.delete_dlg), context.getString(R.string.ja), context.getString(R.string.nein), new SimpleDialogCallback() {
                                            @Override
                                            public void yesClick() {
                                                ((AnfragenFragment) fragment).deleteMessage(String.valueOf(msg.getId()), taskPosition);
                                            }

                                            @Override
                                            public void noClick() {
                                            }
                                        }).show();
                                    }
                                    else
                                    {
                                        Utils.getAlertDialogWithOkButton((MainActivity) context, "", context.getString(R.string.not_login), "").show();
                                    }
                                }
                                catch (Exception ex) {
                                }
                            }
                        }
                    }
                });

                break;
            case TYPE_SEPARATOR:
                // Each known message type sets the header text and icon; connectivity, datacenter
                // and security hide the refresh image and return at once.
                if(msgs.get(position).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_CONNECTIVITY)))
                {
                    holder.headerTxt.setText(context.getString(R.string.an_conn));
                    holder.headerImg.setImageResource(R.drawable.icon_list_connectivity);
                    holder.refresh.setVisibility(View.GONE);
                    return convertView;
                }

                // The account manager header is the one case with a visible refresh image, wired
                // to the fragment's refreshButtonClick; it does not return here but continues
                // through the remaining type checks to the final return.
                if(msgs.get(position).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_ACCOUNT_MANAGER)))
                {
                    holder.headerTxt.setText(context.getString(R.string.an_acm));
                    holder.headerImg.setImageResource(R.drawable.icon_list_kam);
                    holder.refresh.setVisibility(View.VISIBLE);
                    holder.refresh.setImageResource(R.drawable.button_refresh);

                    holder.refresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("anfragen");
                            if (fragment != null && fragment instanceof AnfragenFragment && fragment.isVisible() ) {
                                ((AnfragenFragment)fragment).refreshButtonClick();
                            }
                        }
                    });
                }

                if(msgs.get(position).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_DATACENTER)))
                {
                    holder.headerTxt.setText(context.getString(R.string.an_dtc));
                    holder.headerImg.setImageResource(R.drawable.icon_list_datacenter);
                    holder.refresh.setVisibility(View.GONE);
                    return convertView;
                }

                if(msgs.get(position).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_SECURITY)))
                {
                    holder.headerTxt.setText(context.getString(R.string.an_sec));
                    holder.headerImg.setImageResource(R.drawable.icon_list_security);
                    holder.refresh.setVisibility(View.GONE);
                    return convertView;
                }

                break;
        }

        return convertView;
    }

    class HeaderViewHolder
    {
        TextView headerTxt;
        ImageView headerImg;
    }

    /**
     * One holder class for both row types: request rows use the first seven fields, headers the
     * last three.
     */
    class ViewHolder {
        TextView mailTxt;
        TextView msgTxt;
        TextView dateTxt;
        ImageView stickyItemImg;
        ImageView swipeImg;
        ImageButton task_list_row_pokeButton;
        ImageButton task_list_row_deleteButton;
        TextView headerTxt;
        ImageView headerImg;
        ImageView refresh;
    }
}
