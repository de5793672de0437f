/*
 * Shows stored lead messages in a flat list and opens a message's details when it is tapped. On
 * view creation it counts the stored leads. If there are any and no id was passed, it shows them
 * at once; otherwise it shows a progress dialog and starts a fetch through MessagingRestService.
 * loadMessages reads every stored lead, installs the adapter and opens the requested message if an
 * id was given. The refresh icon always starts a new fetch, and closeRingProgressDialog is not
 * called anywhere in this class.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.adapters.LeadsMsgsAdapter;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.webservices.MessagingRestService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class LeadsFragment extends Fragment{
	
	private FragmentCallback fragmentCallback;

	ListView stickyList;
	LeadsMsgsAdapter adapter;
	
	TextView headerTxt;
	
	/**
	 * The message id from the arguments. A non-empty value is opened once by loadMessages and then
	 * reset to "".
	 */
	String msg_id;

	CyberLinkApp app;

	boolean isSent = false;
	
	/**
	 * Only id is stored, under "id" in the arguments; clickDelegate is not kept.
	 */
	public static LeadsFragment newInstance(Object clickDelegate,String id) {
		LeadsFragment frag = new LeadsFragment();

		Bundle args = new Bundle();
		args.putString("id", id);
		frag.setArguments(args);

	    return frag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CyberLinkApp) getActivity().getApplicationContext();

        if (getArguments() != null) {
        	// A missing key yields "", meaning no message to open.
        	msg_id = getArguments().getString("id","");
        }
        

    }
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
	        View v = inflater.inflate(R.layout.leads_msgs_layout, container, false);
			 
	        stickyList = (ListView) v.findViewById(R.id.task_list_listView);
	        
	        headerTxt = (TextView) v.findViewById(R.id.headerTxt);
	        headerTxt.setText(getString(R.string.leads_top_label));
	        
	        ImageView refresh = (ImageView) v.findViewById(R.id.refresh);
	        // Refreshing always fetches from the server and leaves the current list in place until
	        // loadMessages runs again.
	        refresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).loginError();
					showRingProgressDialog("", getString(R.string.processing));
					MessagingRestService.startActionGetLeads(app.getApplicationContext());
				}
			});
	        
	        // Only the row count is needed here, so the cursor and source are closed at once;
	        // loadMessages reopens its own.
	        MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
	        cds.open();
	        Cursor list = cds.getAllLeads();
			int icount = list.getCount();
			list.close();
			cds.close();
	        
			// A requested id forces a fetch even when leads are stored. Example: 5 stored leads
			// and id "42" lead to a fetch, not an immediate list.
			if (icount > 0 && msg_id.equalsIgnoreCase("")){
				//open messages
				
				loadMessages();
				
			} else {
				showRingProgressDialog("", getString(R.string.processing));
				MessagingRestService.startActionGetLeads(app.getApplicationContext());
			}
			
	        return v;
	    }
	 
	 
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement FragmentCallback. Otherwise the error is written to
			// the log and a new ClassCastException is thrown.
			fragmentCallback = (FragmentCallback) activity;
		} catch (final ClassCastException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			
			BaseLogger.getInstance(getActivity().getApplicationContext())
					.writeToLog("Localized message:\n" + e.getLocalizedMessage()
							+ "\n\n" + "StackTrace:\n" + exceptionAsString);
			
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentCallback = null;
	}
	
	/**
	 * Only the latest dialog is referenced, so a second show call leaves the earlier dialog beyond
	 * reach of closeRingProgressDialog.
	 */
	protected ProgressDialog ringProgressDialog;
	public void showRingProgressDialog(final String title, final String text) {
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ringProgressDialog = ProgressDialog.show(getActivity(), title, text, true);
				ringProgressDialog.setCancelable(true);
			}
		});
	}

	
	public void closeRingProgressDialog() {
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (ringProgressDialog != null){
					ringProgressDialog.dismiss();
				}
			}
		});
	}
	
	
	
	
	/**
	 * Expects at least one stored lead, because the do-while reads the first row before checking.
	 * Unlike the request list, no section header rows are added.
	 */
	public void loadMessages(){
		
		ArrayList<Message> messages = new ArrayList<Message>();
		
		MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
		cds.open();
		Cursor list = cds.getAllLeads();
			
		list.moveToFirst();
		do {
			Message message = MessageDataSource.cursorToMessage(list);
			messages.add(message);
		}
		while (list.moveToNext());
		list.close();
		cds.close();
		
		
		// Each row uses the leads_item layout, and the adapter gets the messages in cursor order.
		adapter = new LeadsMsgsAdapter(getActivity(), R.layout.leads_item, messages);
		
		stickyList.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
		setListEvents();
		
		((MainActivity)getActivity()).onLoadShowBubbles();
		
		
		// Matches the id as text and opens only the first match, then forgets the id.
		if (!msg_id.equalsIgnoreCase("")){
			for (int i=0;i<messages.size(); i++){
				if (msg_id.equalsIgnoreCase(""+messages.get(i).getId())){
					openDetails(messages.get(i));
					msg_id = "";
					break;
				}
			}
		}
		
	}
	
	/**
	 * Any exception while attaching the click listener is swallowed, which leaves the list without
	 * tap handling.
	 */
	public void setListEvents(){
		
		try {

			stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,long id) {

					Message selected = (Message) stickyList.getItemAtPosition(position);
					if (selected != null ) {
						// Rows marked isSection 1 do not open details.
						if (selected.getIsSection()!=1){
							openDetails(selected);
						}
					}								
					
				}
			});
			
		} catch (Exception ex) {

		}
		
	}
	
	/**
	 * Replaces the contents of fragmentContainer and records the change on the back stack, so Back
	 * returns to this list.
	 */
	void addFragmentToStack(Fragment newFragment, String tag) {
	    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.fragmentContainer, newFragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	
	public void openDetails(Message msg){
		// isNotif is always false here, even when the message was opened through msg_id.
		Fragment newFragment = AnfragenDetailsFragment.newInstance(msg, 3, msg.getMessage_type(), false);
		addFragmentToStack(newFragment, "anfragen_details"); 
	}
	
	
}
