/*
 * Shows Message items in a single-layout ListView, each with email, description, date and two
 * status images chosen from the message status. Each view is inflated once and its children are
 * cached in a ViewHolder kept as the view's tag. The list given to the constructor is the one read
 * by getCount and getItem and changed by deleteItem and updateItem. Both of those post
 * notifyDataSetChanged to the UI thread of the MainActivity passed as context.
 */
package com.telnolor.cyberlink.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.Constants;

import java.util.ArrayList;

public class LeadsMsgsAdapter extends ArrayAdapter<Message>{

    private LayoutInflater inflater;
    private ArrayList<Message> msgs;
    private int layoutId;
    private Context context;

    /**
     * The base class gets resource 0 since getView inflates layoutId itself; the context must be a
     * MainActivity because deleteItem and updateItem cast it for runOnUiThread.
     */
    public LeadsMsgsAdapter(Context context, int layoutId, ArrayList<Message> msgs) {
        super(context, 0, msgs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.layoutId = layoutId;
        this.msgs = msgs;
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
     * pos must lie in 0..size-1, or remove throws. The removal and the notify run together on the
     * UI thread, so this can be called from a background thread.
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
     * Replaces the first message whose getId matches the new one and stops; with no match the list
     * is left as it was but the refresh still runs. The replacement happens on the calling thread,
     * and only the notify is posted to the UI thread.
     */
    public void updateItem(Message newMessage)
    {
        for (int i = 0; i < msgs.size(); i++ )
        {
            if (msgs.get(i).getId() == newMessage.getId())
            {
                msgs.set(i, newMessage);
                break;
            }
        }

        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Position rather than message id, so ids shift when rows are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Child lookups run once per inflated view; a reused view gets its holder back from the
        // tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);
            convertView.setEnabled(true);
            holder.msgTxt = (TextView) convertView.findViewById(R.id.task_list_row_title_textView);
            holder.mailTxt = (TextView) convertView.findViewById(R.id.task_list_row_owner_textView);
            holder.dateTxt = (TextView) convertView.findViewById(R.id.task_list_row_duedate_textView);
            holder.stickyItemImg = (ImageView) convertView.findViewById(R.id.task_list_row_status_imageView);
            holder.swipeImg = (ImageView) convertView.findViewById(R.id.task_list_row_swipe_imageView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mailTxt.setText(msgs.get(position).getEmail());

        // NEW and FAIL map to red, DONE to green and READ to yellow, using status bar images for
        // the second view; getStatus must be non-null, and an unmatched value sets neither image.
        if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_NEW)))
        {
            holder.stickyItemImg.setImageResource(R.drawable.circle_red);
            holder.swipeImg.setImageResource(R.drawable.todo_status_bar_red);
        }
        else  if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_DONE)))
        {
            holder.stickyItemImg.setImageResource(R.drawable.circle_green);
            holder.swipeImg.setImageResource(R.drawable.todo_status_bar_green);
        }
        else if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_FAIL)))
        {
            holder.stickyItemImg.setImageResource(R.drawable.circle_red);
            holder.swipeImg.setImageResource(R.drawable.todo_status_bar_red);
        }
        else if (msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_READ)))
        {
            holder.stickyItemImg.setImageResource(R.drawable.circle_yellow);
            holder.swipeImg.setImageResource(R.drawable.todo_status_bar_yellow);
        }

        // Written before the try block so that the date can replace it when the description is
        // blank.
        holder.msgTxt.setText(msgs.get(position).getDescription());

        try
        {
            // The date fills empty or "null" descriptions. A missing date clears the date text.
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

        return convertView;
    }

    /**
     * Child views of one row, found once and stored in the row's tag.
     */
    class ViewHolder {
        TextView mailTxt;
        TextView msgTxt;
        TextView dateTxt;
        ImageView stickyItemImg;
        ImageView swipeImg;
    }
}
