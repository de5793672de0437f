/*
 * Binds a caller-owned list of Message objects to list rows, each showing email, description,
 * date, a status-coloured dot and swipe image, plus poke and delete buttons. The adapter reads and
 * changes the same ArrayList it was built with, so getCount, getItem and getView follow that list
 * directly. Button clicks are forwarded, with the message id and the row position, to the
 * PartnersMsgsFragment found under the tag "partners_msgs". deleteItem and updateItem change the
 * list and post notifyDataSetChanged to the UI thread through the context, which must be a
 * MainActivity.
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
import com.telnolor.cyberlink.fragments.PartnersMsgsFragment;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.Constants;

import java.util.ArrayList;

public class PartnersMsgsAdapter extends ArrayAdapter<Message>{
	
	/**
	 * The caller's list itself, not a copy; every read and write in this adapter goes through it.
	 */
	private ArrayList <Message> msgs;
	private LayoutInflater inflater;
	private Context context;
	private int layoutId;
	
	public PartnersMsgsAdapter(Context instance, 
			int row_list_layout_id,	ArrayList<Message> lastByCategories) {
		// Resource id 0 is enough because getView is overridden and inflates layoutId itself.
		super(instance, 0, lastByCategories);
		inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = instance;
		this.layoutId = row_list_layout_id;
		this.msgs = lastByCategories;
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
	 * Removes from the same list passed to the constructor and refreshes, both on the UI thread,
	 * so callers may run on any thread; context must be a MainActivity.
	 */
	public void deleteItem(final int pos) {
		((MainActivity)context).runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// pos must be valid when the runnable runs, not when deleteItem is called; later
				// rows shift down by one index.
				msgs.remove(pos);
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Replaces only the first message whose id matches by ==, and leaves the list unchanged if
	 * none does. The list write happens on the caller's thread, and only the refresh is posted to
	 * the UI thread.
	 */
	public void updateItem(Message msg) {
		for(int i = 0; i < msgs.size(); i++) {
			if(msgs.get(i).getId() == msg.getId()) {
				msgs.set(i, msg);
				break;
			}
		}
		
		((MainActivity)context).runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a removal: once row 0 is deleted, the
		// former row 1 reports id 0.
		return position;
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	class ViewHolder 
	{
		TextView msgTxt;
		TextView mailTxt;
		TextView dateTxt;
		ImageView stickyItemImg;
		ImageView swipeImg;
		ImageButton task_list_row_pokeButton;
		ImageButton task_list_row_deleteButton;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent){

		getItemViewType(position);

		ViewHolder holder = null;
		// Only a new row is inflated and its views looked up; a recycled convertView already
		// carries its ViewHolder.
		if (convertView == null)    
		{      
			holder = new ViewHolder();
			convertView = inflater.inflate(layoutId, parent, false);
            convertView.setEnabled(true);
			holder.msgTxt    = (TextView)convertView.findViewById(R.id.task_list_row_title_textView);
			holder.mailTxt    = (TextView)convertView.findViewById(R.id.task_list_row_owner_textView);
			holder.dateTxt    = (TextView)convertView.findViewById(R.id.task_list_row_duedate_textView);
			holder.stickyItemImg = (ImageView)convertView.findViewById(R.id.task_list_row_status_imageView);
			holder.swipeImg = (ImageView)convertView.findViewById(R.id.task_list_row_swipe_imageView);
			holder.task_list_row_pokeButton = (ImageButton)convertView.findViewById(R.id.task_list_row_pokeButton);
			holder.task_list_row_deleteButton = (ImageButton)convertView.findViewById(R.id.task_list_row_deleteButton);
			convertView.setTag(holder);
		}    
		else    
		{        
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mailTxt.setText(msgs.get(position).getEmail());
		
		// Status strings are compared with String.valueOf of each constant. NEW and FAIL share the
		// red images, DONE uses green and READ yellow. Any other status leaves whatever images the
		// recycled row last showed.
		if(msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_NEW))) {
			holder.stickyItemImg.setImageResource(R.drawable.circle_red);
			holder.swipeImg.setImageResource(R.drawable.swipe_red_left);
		}else if(msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_DONE))) {
			holder.stickyItemImg.setImageResource(R.drawable.circle_green);
			holder.swipeImg.setImageResource(R.drawable.swipe_green_left);
		}else if(msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_FAIL))) {
			holder.stickyItemImg.setImageResource(R.drawable.circle_red);
			holder.swipeImg.setImageResource(R.drawable.swipe_red_left);
		}else if(msgs.get(position).getStatus().equals(String.valueOf(Constants.STATUS_READ))) {
			holder.stickyItemImg.setImageResource(R.drawable.circle_yellow);
			holder.swipeImg.setImageResource(R.drawable.swipe_yellow_left);
		}
		
		holder.msgTxt.setText(msgs.get(position).getDescription());
		
		try {
			// With a non-empty formatted date, the date fills dateTxt and also replaces the
			// description when that is null, empty or the literal "null". Otherwise dateTxt is
			// cleared so a recycled row does not keep an old date. Exceptions are swallowed, and
			// the row keeps what was set before them.
			if(msgs.get(position).getFormatted_date() != null&& !msgs.get(position).getFormatted_date().isEmpty()) {
				holder.dateTxt.setText(msgs.get(position).getFormatted_date());
				if(msgs.get(position).getDescription() == null || msgs.get(position).getDescription().isEmpty() || msgs.get(position).getDescription().equalsIgnoreCase("") || msgs.get(position).getDescription().equalsIgnoreCase("null")) {
					holder.msgTxt.setText(msgs.get(position).getFormatted_date());
				}
				
			} else {
				holder.dateTxt.setText("");
			}
		}catch(Exception e) {
			
		}
		// Captured when the row is bound, so a click reports the position from the row's latest
		// getView call.
		final int taskPosition = position;
		holder.task_list_row_pokeButton.setImageResource(R.drawable.icon_poke);
		// The Message itself is stored as the tag, so the click handler reads the message bound to
		// this row.
		holder.task_list_row_pokeButton.setTag(getItem(position));
        holder.task_list_row_pokeButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Clicks act only while the fragment tagged "partners_msgs" is a PartnersMsgsFragment
				// and visible; otherwise they do nothing.
				Fragment fragment = ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
	    		if(fragment != null && fragment instanceof PartnersMsgsFragment && fragment.isVisible()) 
	    		{
	    			Message msg = (Message) v.getTag();
	    			if(msg != null) {
	    				try {
	    					((PartnersMsgsFragment)fragment).pokeMessage(String.valueOf(msg.getId()), taskPosition);
	    				}catch(Exception e) {}
	    			}
	    		}          
			} 
        });
		// Same tag-and-guard pattern as the poke button; the fragment receives the id as a string
		// plus the bound position, and its exceptions are swallowed.
		holder.task_list_row_deleteButton.setTag(getItem(position));
        holder.task_list_row_deleteButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				Fragment fragment = ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("partners_msgs");
	    		if(fragment != null && fragment instanceof PartnersMsgsFragment && fragment.isVisible()) 
	    		{
	    			Message msg = (Message) v.getTag();
	    			if(msg != null) {
	    				try {
	    					((PartnersMsgsFragment)fragment).deleteMessage(String.valueOf(msg.getId()), taskPosition);
	    				}catch(Exception e) {}
	    			}
	    		}          
			} 
        });
		return convertView;
	}

	
}
