/*
 * Fills a ListView of News items, each row with a title, date, text preview and details button.
 * Rows reuse their views through a ViewHolder tag, and the preview shows only the first line of
 * multi-line text. Clicking details passes that row's News to the fragment tagged "news" when it
 * is a visible NewsFragment. deleteItem and updateItem change the shared list on the calling
 * thread and post notifyDataSetChanged to the MainActivity's UI thread.
 */
package com.telnolor.cyberlink.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.fragments.NewsFragment;
import com.telnolor.cyberlink.models.News;

import java.util.ArrayList;

public class NewsAdapter extends ArrayAdapter<News>{

    private LayoutInflater inflater;
    private ArrayList<News> msgs;
    private int layoutId;
    /**
     * Cast to MainActivity for UI-thread posting and for the fragment lookup on click, so it must
     * be that activity.
     */
    public Context context;

    public NewsAdapter(Context context, int layoutId, ArrayList<News> msgs) {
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
    public News getItem(int position) {
        return msgs.get(position);
    }

    /**
     * The removal happens at once on the caller's thread and only the redraw is posted; a pos
     * outside 0..size-1 throws before anything is posted.
     */
    public void deleteItem(int pos)
    {
        msgs.remove(pos);

        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Matches on getNews_id and replaces the first hit; with no hit the list stays unchanged yet a
     * redraw is still posted.
     */
    public void updateItem(News newMessage)
    {
        for (int i = 0; i < msgs.size(); i++ )
        {
            if (msgs.get(i).getNews_id() == newMessage.getNews_id())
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);
            convertView.setEnabled(true);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.details = (Button) convertView.findViewById(R.id.details);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Title and date are written only when present; the date additionally needs to be
        // non-empty.
        if(msgs.get(position).getTitle() != null)
            holder.title.setText(msgs.get(position).getTitle());

        if (msgs.get(position).getFormatted_date() != null && !msgs.get(position).getFormatted_date().isEmpty()) {
            try{
                holder.date.setText(msgs.get(position).getFormatted_date());
            }
            catch(Exception ex){}
        }

        if(msgs.get(position).getText() != null)
        {
            try{
                // Multi-line text shows only its first line with a line limit of 10000, e.g.
                // "Hello\nWorld" displays "Hello". Text without a newline is shown whole but
                // capped at 4 lines.
                String[] lines = msgs.get(position).getText().split("\n");
                if(lines != null && lines.length > 1)
                {
                    holder.text.setMaxLines(10000);
                    holder.text.setText(lines[0]);
                }
                else
                {
                    holder.text.setMaxLines(4);
                    holder.text.setText(msgs.get(position).getText());
                }
            }
            catch(Exception ex){}
        }


        // The row's News is stored on the button tag, so a click opens the item the button was
        // last bound to.
        holder.details.setTag(msgs.get(position));
        holder.details.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("news");
                        if (fragment != null && fragment instanceof NewsFragment && fragment.isVisible()) {

                            try
                            {
                                // Any exception while casting the tag or opening the details is
                                // caught here and not passed on.
                                News msg = (News) v.getTag();
                                ((NewsFragment) fragment).openNewsDetails(msg);
                            }
                            catch(Exception ex){}
                        }
                    }
                });

        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView date;
        TextView text;
        Button details;
    }
}
