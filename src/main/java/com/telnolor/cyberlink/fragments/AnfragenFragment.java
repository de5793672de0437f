/*
 * Lets the user either start a new request in one of four categories or browse stored requests
 * grouped by category. The anfragenBtn switches between the category panel (topLayout) and the
 * list panel (listLayout). The list is built by loadMessages from the local MessageDataSource.
 * When the store is empty, a fetch is started through MessagingRestService and a progress dialog
 * is shown, and nothing in this class later calls loadMessages or closeRingProgressDialog for that
 * fetch. Category taps and list taps push SendenMessageFragment or AnfragenDetailsFragment onto
 * the back stack through addFragmentToStack. An id passed to newInstance makes the view fetch on
 * creation, and loadMessages then opens that message once.
 */
package com.telnolor.cyberlink.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.adapters.AnfragenAdapter;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.models.Message;
import com.telnolor.cyberlink.utils.BaseSwipeListViewListener;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.ImageLoader;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.utils.SwipeListView;
import com.telnolor.cyberlink.webservices.MessagingRestService;
import com.telnolor.cyberlink.webservices.SettingsRestService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class AnfragenFragment extends Fragment{

	/**
	 * Set in onAttach and cleared in onDetach; no other method in this class reads it.
	 */
	private FragmentCallback fragmentCallback;
	private LayoutInflater inflater;
	
	View view;
	
	SwipeListView stickyList;
	
	/**
	 * Each toggle in this class shows one of these two panels and hides the other.
	 */
	public RelativeLayout topLayout;
	public LinearLayout listLayout;

	/**
	 * Stays null until loadMessages builds it, and clearList sets it back to null. It lives on the
	 * fragment rather than the view, so a recreated view can reuse it.
	 */
	AnfragenAdapter adapter;
	
	Button anfragenBtn;
	
	ImageView acmImg;
	RelativeLayout connectivity;
	RelativeLayout security;
	RelativeLayout datacenter;
	
	/**
	 * A non-empty value names a message to open after the list loads. It is reset to "" after that
	 * message is opened, so it opens only once.
	 */
	String msg_id;

	public ImageLoader imageLoader;
	CyberLinkApp app;
	
	
	/**
	 * Only id is kept, in the arguments bundle under "id"; clickDelegate is not stored.
	 */
	public static AnfragenFragment newInstance(Object clickDelegate,String id) {
		AnfragenFragment frag = new AnfragenFragment();

		Bundle args = new Bundle();
		args.putString("id", id);
		frag.setArguments(args);

	    return frag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a CyberLinkApp, or this cast throws ClassCastException.
        app = (CyberLinkApp) getActivity().getApplicationContext();
        

        if (getArguments() != null) {
        	// A missing "id" key yields "", which the rest of the class treats as no message to
        	// open.
        	msg_id = getArguments().getString("id","");
        }
        
        inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
        
        imageLoader = ImageLoader.getInstance(app.getApplicationContext(), Constants.CACHE_ARTICLE_IMAGES_STRING);
        // Clears the shared image cache before any image is shown.
        imageLoader.clearCache(Constants.CACHE_ARTICLE_IMAGES_HOURS_VALID);
    }
	
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.anfragen_layout, container, false);
		view = v;
		
		connectivity = (RelativeLayout) v.findViewById(R.id.topLeft);
		security = (RelativeLayout) v.findViewById(R.id.topRight);
		datacenter = (RelativeLayout) v.findViewById(R.id.bottom);
		topLayout = (RelativeLayout) v.findViewById(R.id.top);
		listLayout = (LinearLayout) v.findViewById(R.id.listLayout);
        
		acmImg = (ImageView) v.findViewById(R.id.acmImg);
		// An empty stored URL hides the image entirely instead of leaving a blank slot.
		if (!DataCache.getAcmUrl(app.getApplicationContext()).isEmpty()){
			acmImg.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(DataCache.getAcmUrl(app.getApplicationContext()), acmImg);
		} else {
			acmImg.setVisibility(View.GONE);
		}
		
		anfragenBtn = (Button) v.findViewById(R.id.anfragenBtn);
		
		stickyList = (SwipeListView) v.findViewById(R.id.task_list_listView);
		
		anfragenBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).loginError();
				// From the category panel, switch to the list and fill it. From the list, switch
				// back. The list panel is detected through the list view's own visibility.
				if (topLayout.getVisibility() == View.VISIBLE){
					topLayout.setVisibility(View.GONE);
					listLayout.setVisibility(View.VISIBLE);
					
					MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
					cds.open();
					Cursor list = cds.getAllAnfragen();
					int icount = list.getCount();

					// Stored requests are shown at once. With none stored, a server fetch is
					// started under a progress dialog.
					if (icount > 0){
						//open messages
						list.moveToFirst();
						loadMessages();
					} else {
						showRingProgressDialog("", getString(R.string.processing));
						MessagingRestService.startActionGetAnfragenList(app.getApplicationContext());
					}
					// loadMessages opens its own source and cursor, so closing these after it
					// returns does not affect the list it built.
					list.close();
					cds.close();
					
				} else if (stickyList.getVisibility() == View.VISIBLE){
					topLayout.setVisibility(View.VISIBLE);
					listLayout.setVisibility(View.GONE);
					
				}
			}
		});
		
		
		acmImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).loginError();
				// The first argument selects the request type.
				Fragment newFragment = SendenMessageFragment.newInstance(Constants.MSG_TYPE_ACCOUNT_MANAGER,null,false);
				addFragmentToStack(newFragment, "anfragen_senden"); 
				
			}
		});
		
		connectivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).loginError();
				Fragment newFragment = SendenMessageFragment.newInstance(Constants.MSG_TYPE_CONNECTIVITY,null,false);
				addFragmentToStack(newFragment, "anfragen_senden"); 
				
			}
		});
		
		security.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).loginError();
				Fragment newFragment = SendenMessageFragment.newInstance(Constants.MSG_TYPE_SECURITY,null,false);
				addFragmentToStack(newFragment, "anfragen_senden"); 
				
			}
		});
		
		datacenter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).loginError();
				Fragment newFragment = SendenMessageFragment.newInstance(Constants.MSG_TYPE_DATACENTER,null,false);
				addFragmentToStack(newFragment, "anfragen_senden"); 
				
			}
		});
		
		
		// When the view is recreated, for example on return from the back stack, an existing
		// adapter brings back the list panel without reading the store again.
		if (adapter!=null){
			listLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.GONE);
			stickyList.setAdapter(adapter);
		    adapter.notifyDataSetChanged();
			setListEvents();
		}
		
		// A requested id always triggers a fresh fetch, even if requests are already stored
		// locally.
		if (!msg_id.equalsIgnoreCase("")){
			if (topLayout.getVisibility() == View.VISIBLE){
				topLayout.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				
				showRingProgressDialog("", getString(R.string.processing));
				MessagingRestService.startActionGetAnfragenList(app.getApplicationContext());
				
			} else if (stickyList.getVisibility() == View.VISIBLE){
				topLayout.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
			}
		}
		
		// The stored login flag enables or disables all five controls together.
		if (DataCache.getLoginOk(app.getApplicationContext())){
			enableAllFunctionalities();
		} else {
			disableAllFunctionalities();
		}
		 
		 
		return v;
	}
	 
	 /**
	  * Does nothing when no list has been built. It hides only the list panel and drops the
	  * adapter, so the next view creation will not restore the list.
	  */
	 public void clearList(){
		 if (adapter!=null){
			 adapter.clear();
			 adapter.notifyDataSetChanged();
			 adapter = null;
			 listLayout.setVisibility(View.GONE);
		 }
	 }
	 	
	/**
	 * Builds a sectioned list with one header per category in a fixed order: account manager,
	 * connectivity, datacenter, security. Each header is followed by the stored messages of that
	 * type. Example: stored types [connectivity, security, connectivity] give [AM header, conn
	 * header, c1, c3, DC header, sec header, s2]. Headers appear even for empty categories, and
	 * messages of any other type are left out. The do-while reads the first row before any check,
	 * so at least one stored request is expected.
	 */
	public void loadMessages(){
		
		ArrayList<Message> messages = new ArrayList<Message>();
		ArrayList<Message> listItems = new ArrayList<Message>();
		
		MessageDataSource cds = new MessageDataSource(getActivity().getApplicationContext());
		cds.open();
		Cursor list = cds.getAllAnfragen();
			
		list.moveToFirst();
		do {
			Message message = MessageDataSource.cursorToMessage(list);
			messages.add(message);
		}
		while (list.moveToNext());
		list.close();
		cds.close();
		
		
		Message accountManagerHeader = new Message();
		accountManagerHeader.setEmail("user1@mail.example");
		accountManagerHeader.setFormatted_date("04.04.2014");
		accountManagerHeader.setDescription("This is a test description 1");
		accountManagerHeader.setStatus(String.valueOf(Constants.STATUS_DONE));
		accountManagerHeader.setMessage_type(String.valueOf(Constants.MSG_TYPE_ACCOUNT_MANAGER));
		// isSection 1 marks this as a header row, and the list click handler ignores such rows.
		accountManagerHeader.setIsSection(1);
		
		listItems.add(accountManagerHeader);
		for (int i=0;i<messages.size(); i++){
			// Types are compared as text, so the stored type must equal the decimal string of the
			// constant.
			if (messages.get(i).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_ACCOUNT_MANAGER))){
				listItems.add(messages.get(i));
			}
		}
		
		Message connectivityHeader = new Message();
		connectivityHeader.setEmail("user1@mail.example");
		connectivityHeader.setFormatted_date("04.04.2014");
		connectivityHeader.setDescription("This is a test description 1");
		connectivityHeader.setStatus(String.valueOf(Constants.STATUS_DONE));
		connectivityHeader.setMessage_type(String.valueOf(Constants.MSG_TYPE_CONNECTIVITY));
		connectivityHeader.setIsSection(1);

		listItems.add(connectivityHeader);	
		for (int i=0;i<messages.size(); i++){
			if (messages.get(i).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_CONNECTIVITY))){
				listItems.add(messages.get(i));
			}
		}
		
		Message datacenterHeader = new Message();
		datacenterHeader.setEmail("user1@mail.example");
		datacenterHeader.setFormatted_date("04.04.2014");
		datacenterHeader.setDescription("This is a test description 1");
		datacenterHeader.setStatus(String.valueOf(Constants.STATUS_DONE));
		datacenterHeader.setMessage_type(String.valueOf(Constants.MSG_TYPE_DATACENTER));
		datacenterHeader.setIsSection(1);
		
		listItems.add(datacenterHeader);
		for (int i=0;i<messages.size(); i++){
			if (messages.get(i).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_DATACENTER))){
				listItems.add(messages.get(i));
			}
		}
		
		Message securityHeader = new Message();
		securityHeader.setEmail("user1@mail.example");
		securityHeader.setFormatted_date("04.04.2014");
		securityHeader.setDescription("This is a test description 1");
		securityHeader.setStatus(String.valueOf(Constants.STATUS_DONE));
		securityHeader.setMessage_type(String.valueOf(Constants.MSG_TYPE_SECURITY));
		securityHeader.setIsSection(1);
		
		listItems.add(securityHeader);
		for (int i=0;i<messages.size(); i++){
			if (messages.get(i).getMessage_type().equals(String.valueOf(Constants.MSG_TYPE_SECURITY))){
				listItems.add(messages.get(i));
			}
		}
				
		// The adapter receives both the swipe row layout and the header layout.
		adapter = new AnfragenAdapter(getActivity(), R.layout.task_list_row_swipe_layout, R.layout.sticky_list_header, listItems);
		stickyList.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
		setListEvents();
		
		((MainActivity)getActivity()).onLoadShowBubbles();
		
		
		// Opens the requested message with isNotif true and clears msg_id, so a later reload does
		// not reopen it.
		if (!msg_id.equalsIgnoreCase("")){
			for (int i=0;i<listItems.size(); i++){
				if (msg_id.equalsIgnoreCase(""+listItems.get(i).getId())){
					openDetails(listItems.get(i), true);
					msg_id = "";
					break;
				}
			}
		}
		
	}
	
	/**
	 * Opens details when the front of a non-header row is tapped, then configures swiping. Any
	 * exception during setup is swallowed, which leaves the list without these handlers.
	 */
	public void setListEvents(){
		
		try {

			stickyList.setSwipeListViewListener(new BaseSwipeListViewListener() {
						@Override
						public void onClickFrontView(int position) {
							Log.d("swipe", String.format("onClickFrontView %d", position));
							Message selected = (Message) stickyList.getItemAtPosition(position);
							if (selected != null ) {
								if (selected.getIsSection()!=1){
									openDetails(selected, false);
								}
							}								
						}
	
						@Override
						public void onClickBackView(int position) {
							Log.d("swipe", String.format("onClickBackView %d", position));
						}
	
					});
			
			stickyList.setSwipeMode(3);
			stickyList.setSwipeActionLeft(0);
			stickyList.setSwipeActionRight(0);
			stickyList.setAnimationTime(50);
			stickyList.setSwipeOpenOnLongPress(false);
	
			// Listen for global layout events on the view tree
			final ViewTreeObserver viewTreeObserver = stickyList
					.getViewTreeObserver();
			// The offset depends on the list width, which is only known after layout. The listener
			// removes itself, so the offset is set once per call of this method.
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								stickyList.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								updateSwipeListViewOffsetsPosition();
							}
						});
			}

		} catch (Exception ex) {

		}
		
	}
	
	/**
	 * Replaces whatever is in fragmentContainer and adds the change to the back stack, so Back
	 * returns to this fragment. The four animations cover enter, exit, pop-enter and pop-exit.
	 */
	void addFragmentToStack(Fragment newFragment, String tag) {
	    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.fragmentContainer, newFragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement FragmentCallback. Otherwise the failure is written
			// to the log and rethrown, which stops the attach.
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
	 * Only starts the settings request; nothing in this class reads its result.
	 */
	public void getSettings() {
		SettingsRestService.startActionGetSettings(app.getApplicationContext());
	}
	
	
	public void updateSwipeListViewOffsetsPosition() {
		// The left swipe offset leaves 119 dp of the row uncovered. Example: a width of 1080 px at
		// density 3 gives 1080 - 357 = 723 px.
		stickyList.setOffsetLeft(stickyList.getWidth() - dpToPx(119));
	}
	
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel. Example: 119 dp at density
		// 1.5 gives 178.5 + 0.5, which casts to 179.
		int pixels = (int) ((dp * displayMetrics.density) + 0.5);
		return pixels;
	}
	
	
	
	
	/**
	 * Holds only the most recently shown dialog. Showing a second one overwrites the reference, so
	 * closeRingProgressDialog can dismiss only the newer one.
	 */
	protected ProgressDialog ringProgressDialog;
	public void showRingProgressDialog(final String title, final String text) {
		// Posting to the UI thread lets callers on any thread use this. getActivity() must still
		// be non-null, so the fragment must be attached.
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ringProgressDialog = ProgressDialog.show(getActivity(), title, text, true);
				// Being cancelable, the dialog can be dismissed with Back even if no close call
				// arrives.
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
	 * Passes the adapter position along with the id, so the outcome can be tied to the same row,
	 * as setPokeIcon expects.
	 */
	public void pokeMessage(String id, int pos){
		((MainActivity)getActivity()).loginError();
		showRingProgressDialog("", getString(R.string.processing));
		MessagingRestService.startActionPoke(app.getApplicationContext(), id, pos);
	}
	
	
	public void deleteMessage(String id, int pos){
		showRingProgressDialog("", getString(R.string.processing));
		MessagingRestService.startActionDelete(app.getApplicationContext(), id, pos);
	}
	
	
	public void setPokeIcon(int pos){
		try {
			// pos is an adapter position; child indexes count from the first visible row. A row
			// that is off screen gives null, and that error is swallowed.
			ImageButton pokeBtn = (ImageButton) stickyList.getChildAt(pos - stickyList.getFirstVisiblePosition()).findViewById(R.id.task_list_row_pokeButton);
			pokeBtn.setImageResource(R.drawable.icon_check_white);
		} catch (Exception ex){
			
		}
	}

	
	/**
	 * Removes the row at an adapter position. Any failure, such as a missing adapter or a bad
	 * position, is ignored.
	 */
	public void updateListAfterDelete(int pos){
		try {
			adapter.deleteItem(pos);
		} catch (Exception ex){
			
		}
	}
	
	
	/**
	 * isNotif is true only on the msg_id path in loadMessages and false for taps on the list.
	 */
	public void openDetails(Message msg, boolean isNotif){
		Fragment newFragment = AnfragenDetailsFragment.newInstance(msg, 0, msg.getMessage_type(), isNotif);
		addFragmentToStack(newFragment, "anfragen_details"); 
	}
	
	
	/**
	 * Applies the same show or hide rule as onCreateView to a URL from the caller, and a null URL
	 * also hides the image.
	 */
	public void setMiddleIcon(String url){
		if (url != null && !url.isEmpty() ) {
			acmImg.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(url, acmImg);
		} else {
			acmImg.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Disables the five controls that enableAllFunctionalities turns back on.
	 */
	public void disableAllFunctionalities(){
		anfragenBtn.setEnabled(false);
		acmImg.setEnabled(false);
		
		connectivity.setEnabled(false);
		security.setEnabled(false);
		datacenter.setEnabled(false);
	}
	
	
	public void enableAllFunctionalities(){
		anfragenBtn.setEnabled(true);
		acmImg.setEnabled(true);
		
		connectivity.setEnabled(true);
		security.setEnabled(true);
		datacenter.setEnabled(true);
	}
	
	
	/**
	 * Always fetches from the server, whatever the local store holds.
	 */
	public void refreshButtonClick(){
		((MainActivity)getActivity()).loginError();
		showRingProgressDialog("", getString(R.string.processing));
		MessagingRestService.startActionGetAnfragenList(app.getApplicationContext());
	}
	
}
