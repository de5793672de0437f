/*
 * Runs the app's main screen: a bottom tab bar switches one fragment container between the leads,
 * anfragen, partner and news sections, with a header bar and a slide-out settings panel. On create
 * it wires the views, registers three broadcast receivers, opens the anfragen tab, starts a login
 * check and starts two self-repeating handlers that fire every 15 minutes. One handler drains a
 * stored queue of recorded voice messages, one upload at a time, using voiceMsgForUpload as the
 * in-flight marker. The other asks the REST services for fresh lists and settings. Push
 * registration, the header buttons and the back key all decide what to do from stored preferences
 * or from which tagged fragment is visible.
 */
package com.telnolor.cyberlink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.itrust.pareto.baselibrary.BaseCustomLookManager;
import ch.itrust.pareto.baselibrary.BaseLogger;
import ch.itrust.pareto.baselibrary.BaseQueueDataSource;
import ch.itrust.pareto.baselibrary.BaseQueueItem;
import ch.itrust.pareto.baselibrary.BaseRESTService;
import ch.itrust.pareto.baselibrary.BaseRecorder;
import ch.itrust.pareto.baselibrary.BaseRequestResult;
import ch.itrust.pareto.baselibrary.BaseVoiceMsg;

import com.aretha.slidemenu.SlideMenu;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnolor.cyberlink.fragments.AnfragenFragment;
import com.telnolor.cyberlink.fragments.LeadsFragment;
import com.telnolor.cyberlink.fragments.NewsFragment;
import com.telnolor.cyberlink.fragments.PartnerFragment;
import com.telnolor.cyberlink.interfaces.BaseHeaderListener;
import com.telnolor.cyberlink.interfaces.FragmentCallback;
import com.telnolor.cyberlink.receivers.MessagingReceiver;
import com.telnolor.cyberlink.receivers.SettingsReceiver;
import com.telnolor.cyberlink.utils.Constants;
import com.telnolor.cyberlink.utils.CyberLinkApp;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.GCMHandler;
import com.telnolor.cyberlink.utils.MessageDataSource;
import com.telnolor.cyberlink.utils.NewsDataSource;
import com.telnolor.cyberlink.utils.PartnersDataSource;
import com.telnolor.cyberlink.utils.Utils;
import com.telnolor.cyberlink.views.BaseHeader;
import com.telnolor.cyberlink.views.Slider;
import com.telnolor.cyberlink.webservices.MessagingRestService;
import com.telnolor.cyberlink.webservices.SettingsRestService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FragmentCallback methods are empty; BaseHeaderListener delivers the header's left and right
 * button clicks to this activity.
 */
public class MainActivity extends FragmentActivity implements FragmentCallback, BaseHeaderListener{
	/**
	 * The application object cast from getApplicationContext; its context is passed to the REST
	 * services, DataCache and the data sources.
	 */
	public CyberLinkApp app;
	/**
	 * Set in initHeader. The tag on its right image button ("black" or "refresh") decides what
	 * onButtonRightClick and onBackPressed do.
	 */
	public BaseHeader bh;
	LayoutInflater inflater;
	LinearLayout leadsLayout;
	LinearLayout anfragenLayout;
	LinearLayout partnerLayout;
	LinearLayout newsLayout;
	
	/**
	 * Tab labels. The selected tab's label uses tab_bar_text_color and the others use the
	 * highlighted color.
	 */
	TextView leadsBtn;
	TextView anfragenBtn;
	TextView partnerBtn;
	TextView newsBtn;
	
	View bubbleLayout;
	
	/**
	 * Tab icons, swapped between black (selected) and white (unselected) variants by the four tab
	 * click methods.
	 */
	ImageView leadsIcon;
	ImageView anfragenIcon;
	ImageView partnerIcon;
	ImageView newsIcon;
	
	/**
	 * Unread counters on the tabs, set by updateBubbleCount; the news tab has none.
	 */
	TextView leadsCount;
	TextView anfragenCount;
	TextView partnerCount;
	
	/**
	 * Bubble images shown and hidden together with the matching counter.
	 */
	ImageView leadsIcon1;
	ImageView anfragenIcon1;
	ImageView partnerIcon1;
	GoogleCloudMessaging gcm;
	/**
	 * Registration ID in use. It is filled from preferences or from the Receiver broadcast and
	 * passed to the register-device request.
	 */
	String regid;
	/**
     * Registration ID received event name.
     */
    public static final String GCM_REGISTRATION_ID_RECEIVED = "com.telnolor.pareto.GCM_REGISTRATION_ID_RECEIVED";
    /**
     * Application to background event name.
     */
    public static final String APPLICATION_TO_BACKGROUND = "com.telnolor.pareto.APPLICATION_TO_BACKGROUND";
    

    /** 
     * Tag for the app shared preferences property: registration ID.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Tag for the app shared preferences property: app version.
     */
    public static final String PROPERTY_APP_VERSION = "appVersion";
	
	/**
	 * Stays null until registerReceiver runs; non-null means it is registered, so onDestroy knows
	 * to unregister it.
	 */
	private Receiver receiverGCM = null;
		
	protected ProgressDialog ringProgressDialog;
	/**
	 * Mirrors the push toggle. It is flipped on each click instead of being read back from the
	 * button.
	 */
	public  boolean _isChecked = false;
	/**
	 * Mirrors the vibration toggle in the same way as _isChecked.
	 */
	public  boolean _isCheckedVibr = false;
	
	/**
	 * Queue item currently being uploaded or removed. flushQueue sets it, and the remove methods
	 * use its id, date and file path.
	 */
	protected BaseQueueItem task;
	public BaseQueueDataSource queueDataSource;
		
	protected SettingsReceiver settingsReceiver = null;
	protected MessagingReceiver messagingReceiver = null;
	/**
	 * Non-null while an upload is in flight. flushQueue does nothing while it is set, so at most
	 * one upload runs at a time.
	 */
	public BaseVoiceMsg voiceMsgForUpload = null;
	public BaseRecorder msgRecorder;

	protected AlertDialog cancelDialog = null;

	protected BaseCustomLookManager cusMng = null;

	 @SuppressWarnings("deprecation")
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        // Window features must be requested before any content is set, so this comes ahead of
	        // setContentView.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	task = new BaseQueueItem();
	    	// The manifest's application class must be CyberLinkApp, or this cast throws
	    	// ClassCastException at startup.
	    	app = (CyberLinkApp)getApplicationContext();
	    	queueDataSource = new BaseQueueDataSource (app.getApplicationContext());
	    	super.onCreate(savedInstanceState);
	        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	        cusMng = BaseCustomLookManager.getInstance(app.getApplicationContext());
	        msgRecorder = new BaseRecorder (MainActivity.this);
	        // Every findViewById call below depends on this layout being set first.
	        setContentView(R.layout.activity_main);
	        // Keeps the screen on while this activity's window is visible.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	        leadsLayout = (LinearLayout)findViewById(R.id.leadsLayout);
	        anfragenLayout = (LinearLayout)findViewById(R.id.anfragenLayout);
	        partnerLayout = (LinearLayout)findViewById(R.id.partnerLayout);
	        newsLayout = (LinearLayout)findViewById(R.id.newsLayout);
	        leadsCount = (TextView) findViewById(R.id.leadsCount);
	        anfragenCount = (TextView) findViewById(R.id.anfragenCount);
	        partnerCount = (TextView) findViewById(R.id.partnerCount);
	        leadsIcon1 = (ImageView)findViewById(R.id.leadsIcon1);
	        anfragenIcon1 = (ImageView)findViewById(R.id.anfragenIcon1);
	        partnerIcon1 = (ImageView)findViewById(R.id.partnerIcon1);
	        // Reads unread counts from the message store. It must run after the counter and bubble
	        // views above are found.
	        onLoadShowBubbles();

	        Slider slideMenu = (Slider) findViewById(R.id.slideMenu);
	        // Closing the slide menu is when edited settings credentials are saved and rechecked.
	        slideMenu.setOnSlideStateChangeListener(new SlideMenuListener());

	        initHeader(null);
	        // Guarded by null checks, so repeated calls register each receiver only once.
	        registerReceiver();
	        
	        leadsLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// loginError only shows an alert, so the tab still switches when the user is
		        	// not logged in.
		        	loginError();
		        	leadsClick();
		        }
		    });
	        
	        anfragenLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	loginError();
		        	anfragenClick();
		        }
		    });
	        
	        partnerLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	loginError();
		        	partnerClick();
		        }
		    });
	        
	        newsLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	loginError();
		        	newsClick();
		        }
		    });
	        
	        // The labels and icons must be found before anfragenClick below, which recolors them.
	        leadsBtn = (TextView)findViewById(R.id.leadsBtn);
	        anfragenBtn = (TextView)findViewById(R.id.anfragenBtn);
	        partnerBtn = (TextView)findViewById(R.id.partnerBtn);
	        newsBtn = (TextView)findViewById(R.id.newsBtn);
	        
	        leadsIcon = (ImageView)findViewById(R.id.leadsIcon);
	        anfragenIcon = (ImageView)findViewById(R.id.anfragenIcon);
	        partnerIcon = (ImageView)findViewById(R.id.partnerIcon);
	        newsIcon = (ImageView)findViewById(R.id.newsIcon);
		
	        // Anfragen is the tab shown on start.
	        anfragenClick();
	        
			SettingsRestService.startActionCheckLogin(app.getApplicationContext());
			
			// Both handlers are created once per activity instance; the null checks keep an
			// existing runnable from being replaced.
			if (flushQueueHandler == null) {
				flushQueueHandler = new Handler();
		    
				flushQueueRunnable = new Runnable() {
					@Override
					public void run() {
							// a failed upload leaves voiceMsgForUpload set; the periodic flush retries it
							voiceMsgForUpload = null;
							flushQueue();
				   			// Reschedules itself every flushQueueInterval (900000 ms, 15 minutes)
				   			// until onDestroy removes the callbacks.
				   			flushQueueHandler.postDelayed(this, flushQueueInterval);
					}
				};
			}
			
			if (updateRestHandler == null) {
				updateRestHandler = new Handler();
			    
				updateRestRunnable = new Runnable() {
					@Override
					public void run() {
						// Starts the list and settings requests. Results come back as broadcasts,
						// which the receivers registered above pick up.
						MessagingRestService.startActionGetAnfragenList(app.getApplicationContext());
						MessagingRestService.startActionGetLeads(app.getApplicationContext());
						MessagingRestService.startActionGetNews(app.getApplicationContext());
						MessagingRestService.startActionGetPartners(app.getApplicationContext(), "");
						MessagingRestService.startActionGetPartnersSentList(app.getApplicationContext());
						MessagingRestService.startActionGetPartnersRcvList(app.getApplicationContext());
						
						SettingsRestService.startActionGetSettings(app.getApplicationContext());
						// Schedules the next refresh 15 minutes later.
						updateRestHandler.postDelayed(this, updateRestInterval);
					}
				};
			}
			// Posting runs the first flush on the main thread after onCreate returns.
			flushQueueHandler.post(flushQueueRunnable);
			// Called directly, so the first refresh starts now; the run itself schedules the next
			// one.
			updateRestRunnable.run();
	        
	    }
	 
	 /**
	  * Opens the item named by a notification intent with action "openMessages". If the partner
	  * fragment is visible it only restores the search icon.
	  */
	 protected void onResume() {
		 super.onResume();
		 
		 Fragment f = getSupportFragmentManager().findFragmentByTag("partner");
		 if (f == null || !(f instanceof PartnerFragment) || !f.isVisible())
		    {
		        Intent in = getIntent();
			        if(in!=null)
			        {
						try {
							String action = in.getAction();
			                if(action!=null && action.equalsIgnoreCase("openMessages") && in.getExtras() != null)
			                {
			                	in.setAction(null); // handled once, so a later resume does not open it again
			                	// Extras are read as strings and parsed with Integer.valueOf. A
			                	// missing or non-numeric msg_id throws into the empty catch, so
			                	// nothing opens. Only a msg_id of 0 or less reaches the news
			                	// branch: msg_id "0" with news_id "7" opens NewsFragment for news
			                	// 7.
			                	String message_id = in.getExtras().getString("msg_id", "");
			                	String news_id = in.getExtras().getString("news_id", "");
			                	String message_type = in.getExtras().getString("msg_type", "");
								if(Integer.valueOf(message_id) > 0) {
									// Account manager, connectivity, datacenter and security
									// messages all open AnfragenFragment. An unmatched type with a
									// positive id opens nothing.
									if(Integer.valueOf(message_type) == Constants.MSG_TYPE_ACCOUNT_MANAGER || Integer.valueOf(message_type) == Constants.MSG_TYPE_CONNECTIVITY) {
										AnfragenFragment newFragment;
										newFragment = AnfragenFragment.newInstance(null, message_id);
										addFragmentToStack(newFragment, "anfragen");
									}
									else if(Integer.valueOf(message_type) == Constants.MSG_TYPE_DATACENTER || Integer.valueOf(message_type) == Constants.MSG_TYPE_SECURITY) {
										AnfragenFragment newFragment;
										newFragment = AnfragenFragment.newInstance(null, message_id);
										addFragmentToStack(newFragment, "anfragen");
									}
									else if(Integer.valueOf(message_type) == Constants.MSG_TYPE_LEADS) {
										LeadsFragment newFragment;
										newFragment = LeadsFragment.newInstance(null, message_id);
										addFragmentToStack(newFragment, "leads");
									}
									else if(Integer.valueOf(message_type) == Constants.MSG_TYPE_PARTNERS) {
										PartnerFragment newFragment;
										newFragment = PartnerFragment.newInstance(null, message_id);
										addFragmentToStack(newFragment, "partner");
									}
								}
								else if(Integer.valueOf(news_id) > 0) {
									NewsFragment newFragment;
									newFragment = NewsFragment.newInstance(null, news_id);
									addFragmentToStack(newFragment, "news");
								}
							}
						}
						catch (Exception e) {
						}
			       }
		    }
		else {
			// Partner section on screen: puts the blue search icon back on the header's right
			// button.
			bh.setRightImageResource(R.drawable.icon_search_blue);
		}
		
	 }
	
	/**
	 * Registers the settings, messaging and GCM receivers with their action filters, creating each
	 * only once.
	 */
	public void registerReceiver() {
		if (settingsReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.telnolor.cyberlink.check.login");
			filter.addAction("com.telnolor.cyberlink.get.settings");
			filter.addAction("com.telnolor.cyberlink.register.device");
			settingsReceiver = new SettingsReceiver();
			// SettingsReceiver handles the login check, settings and device registration results
			// started through SettingsRestService.
			registerReceiver(settingsReceiver, filter);
		}
		if (messagingReceiver == null) {
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("com.telnolor.pareto.UPLOAD_QUEUE_ITEM");
			filter.addAction("com.telnolor.cyberlink.get_anfragen_list");
			filter.addAction("com.telnolor.cyberlink.poke_message");
			filter.addAction("com.telnolor.cyberlink.delete_message");
			filter.addAction("com.telnolor.cyberlink.get_audio");
			filter.addAction("com.telnolor.cyberlink.get_partners");
			filter.addAction("com.telnolor.cyberlink.chenge_message_status");
			filter.addAction("com.telnolor.cyberlink.get_partners_msgs_rcv_lists");
			filter.addAction("com.telnolor.cyberlink.get_partners_msgs_sent_lists");
			filter.addAction("com.telnolor.cyberlink.send_info_packages");
			filter.addAction("com.telnolor.cyberlink.get_leads");
			filter.addAction("com.telnolor.cyberlink.get_news");
			
			messagingReceiver = new MessagingReceiver();
			// One receiver covers every messaging result, including the queue upload action and
			// the list refreshes started in onCreate.
			registerReceiver(messagingReceiver, filter);
		}
		if(receiverGCM == null){
	    	receiverGCM = new Receiver();
	    	
	    	IntentFilter gcmFilter = new IntentFilter();
	    	gcmFilter.addAction(GCM_REGISTRATION_ID_RECEIVED);
	    	
	    	// Receives only the registration-ID broadcast, which Receiver turns into a backend
	    	// registration.
	    	registerReceiver(receiverGCM, gcmFilter);
	    }
	        
	}
	
	/**
	 * Finds the header, makes its right button visible and routes its button clicks to this
	 * activity.
	 */
	public void initHeader(View v) {
		bh = (BaseHeader)findViewById(R.id.header);
		bh.setHeaderRightButtonVisibility(true);
		bh.setClickListener(this);
	}
	
	/**
	 * Each section replaces the container as a single back-stack entry. The pops queued by
	 * removeFragmentsFromStack run before this commit, so one back press pops the entry, leaves
	 * the stack empty and lets checkIfNoFragmentsOnStack finish the activity.
	 */
	void addFragmentToStack(Fragment newFragment, String tag){
		removeFragmentsFromStack();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	// Order is enter, exit, pop-enter, pop-exit.
    	ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(R.id.fragmentContainer, newFragment, tag);
    	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * popBackStack is asynchronous, so the count does not drop during the loop. With 2 entries it
	 * queues exactly 2 pops.
	 */
	protected void removeFragmentsFromStack(){
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) 
		      fm.popBackStack();
	}
	
	// Closes the activity when the back stack is empty
	public void checkIfNoFragmentsOnStack(){
		FragmentManager fm = getSupportFragmentManager();
		// Called right after popBackStackImmediate, so the count already reflects that pop.
		if(fm.getBackStackEntryCount() <= 0){
			finish();
		}
	}
	
	/**
	 * Same pattern for all four tabs: the chosen tab gets the highlighted background, black icon
	 * and normal text color, the others are reset, then a fresh fragment replaces the container.
	 */
	public void leadsClick(){
		leadsLayout.setBackgroundColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		anfragenLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		partnerLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		newsLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		
		leadsIcon.setImageResource(R.drawable.icon_leads_black);
		anfragenIcon.setImageResource(R.drawable.icon_anfragen_white);
		partnerIcon.setImageResource(R.drawable.icon_partners_white);
		newsIcon.setImageResource(R.drawable.icon_news_white);
		
		leadsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_color));
		anfragenBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		partnerBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		newsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		
		LeadsFragment newFragment;
		
		// The empty id opens the section's list rather than one message; onResume passes a real id
		// instead.
		newFragment = LeadsFragment.newInstance(null, "");
	
		addFragmentToStack(newFragment, "leads");
	}
	
	public void anfragenClick(){
		leadsLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		anfragenLayout.setBackgroundColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		partnerLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		newsLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		
		leadsIcon.setImageResource(R.drawable.icon_leads_white);
		anfragenIcon.setImageResource(R.drawable.icon_anfragen_black);
		partnerIcon.setImageResource(R.drawable.icon_partners_white);
		newsIcon.setImageResource(R.drawable.icon_news_white);
		
		leadsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		anfragenBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_color));
		partnerBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		newsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		
		AnfragenFragment newFragment;
		newFragment = AnfragenFragment.newInstance(null, "");
	
		addFragmentToStack(newFragment, "anfragen");
	}
	
	/**
	 * Clears only the settings text fields; the credentials stored in DataCache are left as they
	 * are.
	 */
	public void resetUsernamePasswordFields(){
		EditText username = (EditText)findViewById(R.id.settingsUsername);
		EditText password = (EditText)findViewById(R.id.settingsPassword);
		password.setText("");
		username.setText("");
	}
	
	public void partnerClick(){
		leadsLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		anfragenLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		partnerLayout.setBackgroundColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		newsLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		
		leadsIcon.setImageResource(R.drawable.icon_leads_white);
		anfragenIcon.setImageResource(R.drawable.icon_anfragen_white);
		partnerIcon.setImageResource(R.drawable.icon_partners_black);
		newsIcon.setImageResource(R.drawable.icon_news_white);
		
		leadsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		anfragenBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		partnerBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_color));
		newsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		
		PartnerFragment newFragment;
		newFragment = PartnerFragment.newInstance(null, "");
	
		addFragmentToStack(newFragment, "partner");
	}
	
	public void newsClick(){
		leadsLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		anfragenLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		partnerLayout.setBackgroundColor(getResources().getColor(R.color.bottom_background_color));
		newsLayout.setBackgroundColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		
		leadsIcon.setImageResource(R.drawable.icon_leads_white);
		anfragenIcon.setImageResource(R.drawable.icon_anfragen_white);
		partnerIcon.setImageResource(R.drawable.icon_partners_white);
		newsIcon.setImageResource(R.drawable.icon_news_black);
		
		leadsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		anfragenBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		partnerBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_highlighted_color));
		newsBtn.setTextColor(getResources().getColor(R.color.tab_bar_text_color));
		
		NewsFragment newFragment;
		newFragment = NewsFragment.newInstance(null, "");
	
		addFragmentToStack(newFragment, "news");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_settings:
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	 	}
	
	}

	@Override
	public void onNext(Fragment fragment, Object data) {
	}

	@Override
	public void onBack(Fragment fragment, Object dataReq, Object dataResp) {
	}

	/**
	 * Checks in a fixed order. Visible partner: search or toggle the search bar by the button tag.
	 * Visible anfragen list: clear it and show the top layout. Visible news: refresh when tagged
	 * "refresh". Otherwise it acts as back: pop one entry, and finish if nothing is left.
	 */
	@Override
	public void onButtonRightClick(View v) {
        Fragment partnerFragment = getSupportFragmentManager().findFragmentByTag("partner");
		Fragment newsFragment = getSupportFragmentManager().findFragmentByTag("news");
    	
		if (partnerFragment == null || !(partnerFragment instanceof PartnerFragment) || !partnerFragment.isVisible()) {
				Fragment anfragenFragment = getSupportFragmentManager().findFragmentByTag("anfragen"); 
		    	if (anfragenFragment == null || !(anfragenFragment instanceof AnfragenFragment) || !anfragenFragment.isVisible() ||
		    			((AnfragenFragment)anfragenFragment).listLayout == null || 
		    			((AnfragenFragment)anfragenFragment).listLayout.getVisibility() != View.VISIBLE) {
			    	
			    	if (newsFragment == null || !(newsFragment instanceof NewsFragment) || !newsFragment.isVisible()) {
			    		FragmentManager fm = getSupportFragmentManager();
		                // The immediate pop makes the back-stack count correct for the check on
		                // the next line.
		                fm.popBackStackImmediate();
		                checkIfNoFragmentsOnStack();
			    	}
			    	else { 
			    		if(bh.imageButtonRight.getTag() != null && bh.imageButtonRight.getTag().toString().equalsIgnoreCase("refresh")) {
			    			((NewsFragment)newsFragment).refreshClick();
			    		}
				    }
		    	}
		    	else {
		    		((AnfragenFragment)anfragenFragment).clearList();
	        		((AnfragenFragment)anfragenFragment).topLayout.setVisibility(View.VISIBLE);
		    	}
	    	}
	    	else {
	    		// The "black" tag means the search bar is open, so a click runs the search;
	    		// otherwise it opens or closes the bar.
	    		if(bh.imageButtonRight.getTag() != null && bh.imageButtonRight.getTag().toString().equalsIgnoreCase("black")) {
	    	    	((PartnerFragment)partnerFragment).performSearch();
	    		} else {
	    	    	((PartnerFragment)partnerFragment).showHideSearchBar();
	    		}
	    	}
	}
	
	/**
	 * Replaces the default back handling without calling super, so every back press is decided
	 * here.
	 */
	@Override
	public void onBackPressed() {
        Fragment partnerFragment = getSupportFragmentManager().findFragmentByTag("partner");
    	
		if (partnerFragment != null && partnerFragment instanceof PartnerFragment && partnerFragment.isVisible()) {
			// With the search bar open, back only closes it and stops. Otherwise the header gets
			// the back icon and handling continues below.
			if(bh.imageButtonRight.getTag() != null && bh.imageButtonRight.getTag().toString().equalsIgnoreCase("black")) {
    	    	((PartnerFragment)partnerFragment).showHideSearchBar();
    	    	return;
    		}
    		else {
    			bh.setRightImageResource(R.drawable.back_button);
    		}
		}
		Fragment anfragenFragment = getSupportFragmentManager().findFragmentByTag("anfragen");
		// An open anfragen list is cleared and its top layout shown instead of popping. Any other
		// state pops one entry and may finish the activity.
		if (anfragenFragment == null || !(anfragenFragment instanceof AnfragenFragment) || !anfragenFragment.isVisible() ||
    			((AnfragenFragment)anfragenFragment).listLayout == null || 
    			((AnfragenFragment)anfragenFragment).listLayout.getVisibility() != View.VISIBLE) {
	    	FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate();
            checkIfNoFragmentsOnStack();
    	}
    	else {
    		((AnfragenFragment)anfragenFragment).clearList();
    		((AnfragenFragment)anfragenFragment).topLayout.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public void onButtonLeftClick(View v) {
		toggleSettings();
	}
	
	/**
	 * Loads stored values into the settings screen before opening it, so the fields show current
	 * data each time.
	 */
	public void toggleSettings() {
        Slider slideMenu = (Slider) findViewById(R.id.slideMenu);
        if (slideMenu.isOpen()) slideMenu.close(true);
        else {
            updateSettingsScreen();
            slideMenu.open(false, true);
        }
    }
	
	/**
	 * Fills the settings panel and attaches the toggle listeners. Any exception is written to the
	 * app log with its stack trace instead of being thrown.
	 */
	public void updateSettingsScreen() {
        try {
        	
        	TextView versionTxt = (TextView)findViewById(R.id.settings_version_textView); 
        	// Shows the installed versionName, for example "Version: 2.1".
        	versionTxt.setText("Version: " + getAppVersion(getApplicationContext()));

        	TextView marketingText = (TextView)findViewById(R.id.settings_marketing_text); 
        	
        	marketingText.setMovementMethod(LinkMovementMethod.getInstance());
        	
            EditText username = (EditText)findViewById(R.id.settingsUsername);
            EditText password = (EditText)findViewById(R.id.settingsPassword);
            
            username.setText(DataCache.getEmail(app.getApplicationContext()));
            password.setText(DataCache.getPassword(app.getApplicationContext()));
            if(!username.getText().toString().isEmpty()) {
                // Puts the cursor after the last character of a non-empty email.
                username.setSelection(username.getText().toString().length());
            }
            
            final ToggleButton toggleButtonVibration = (ToggleButton)findViewById(R.id.checkBoxVibration);
			toggleButtonVibration.setChecked(DataCache.getVibration(getApplicationContext()));

			if(DataCache.getVibration(getApplicationContext())) {
				toggleButtonVibration.setChecked(true);
				// Syncs the mirror flag with the stored value, so the click handler's flip starts
				// from the right state.
				_isCheckedVibr = true;
			}
			else {
				toggleButtonVibration.setChecked(false);
				_isCheckedVibr = false;
			}
			
			toggleButtonVibration.setOnClickListener(new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  
					  	// A click also toggles the button itself, so flipping the flag keeps the
					  	// two in step.
					  	_isCheckedVibr = !_isCheckedVibr;
						if(_isCheckedVibr) {
							DataCache.setVibration(getApplicationContext(), true);
						}
						else {
							DataCache.setVibration(getApplicationContext(), false);
						}
					}
			});
			
            
            final ToggleButton toggleButtonPushnotifications = (ToggleButton)findViewById(R.id.checkBoxPushnotifications);
			toggleButtonPushnotifications.setChecked(DataCache.getPushNotification(getApplicationContext()));

			if(DataCache.getPushNotification(getApplicationContext())) {
				toggleButtonPushnotifications.setChecked(true);
				_isChecked = true;
			}
			else {
				toggleButtonPushnotifications.setChecked(false);
				_isChecked = false;
			}
			
			toggleButtonPushnotifications.setOnClickListener(new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  
					  	// Stores the new push setting, then tells the backend: "1" for on and "0"
					  	// for off.
					  	_isChecked = !_isChecked;
						if(_isChecked) {
							DataCache.setPushNotification(getApplicationContext(), true);

							// An empty ID means none is stored, or it was stored under another
							// version code; registerInBackground starts GCMHandler instead of
							// sending.
							regid = getRegistrationId(getApplicationContext());
				            if (regid.isEmpty()) {
				            	registerInBackground();
				            } else {
				            	sendRegistrationIdToBackend("1");
				            }
						}
						else {
							DataCache.setPushNotification(getApplicationContext(), false);
							regid = getRegistrationId(getApplicationContext());
				            if (regid.isEmpty()) {
				            	registerInBackground();
				            } else {
				            	sendRegistrationIdToBackend("0");
				            }
						}
					}
			});
        } catch(final Exception ex) {
  			// Turns the stack trace into a string so it can go into the log text.
  			StringWriter sw = new StringWriter();
  	        ex.printStackTrace(new PrintWriter(sw));
  	        String exceptionAsString = sw.toString();
  			BaseLogger.getInstance(getApplicationContext()).writeToLog("Localized message:\n" + ex.getLocalizedMessage() + "\n\nStackTrace:\n" + exceptionAsString);
          }
    }
	
	/**
	 * Looks up this app's own package, which is always installed, so the checked exception is
	 * rethrown unchecked.
	 */
	private static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	/**
	 * Runs on the UI thread so it can be called from any thread. It shows an indeterminate dialog
	 * that the user can cancel.
	 */
	public void showRingProgressDialog(final String title, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				ringProgressDialog = ProgressDialog.show(MainActivity.this, 
						title , text,
						true);
				ringProgressDialog.setCancelable(true);
			}
		});
	}
	
	/**
	 * The null check makes repeated calls harmless. Clearing the field lets the next show create a
	 * new dialog.
	 */
	public void closeRingProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (ringProgressDialog != null) {
					ringProgressDialog.dismiss();
					ringProgressDialog = null;
				}
			}
		});
	}
	
	protected boolean showMessages = true;
	/**
	 * While true, flushQueue only logs and uploads nothing.
	 */
	protected boolean offlineMode = false;
	protected Handler flushQueueHandler = null;
	/**
	 * 900000 ms is 15 minutes between queue flushes.
	 */
	protected int flushQueueInterval = 900000;
	protected Runnable flushQueueRunnable = null;
	protected Handler updateRestHandler = null;
	/**
	 * Also 15 minutes between list and settings refreshes.
	 */
	protected int updateRestInterval = 900000;
	protected Runnable updateRestRunnable = null;
		
	/**
	 * Stops both repeating runnables so they no longer fire for a destroyed activity, and
	 * unregisters only the receivers that were registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		flushQueueHandler.removeCallbacks(flushQueueRunnable);
		updateRestHandler.removeCallbacks(updateRestRunnable);
		if (settingsReceiver != null)
			unregisterReceiver(settingsReceiver);
		if(receiverGCM != null)
			unregisterReceiver(receiverGCM);
		if (messagingReceiver != null)
			unregisterReceiver(messagingReceiver);
		// Clears the stored ACM URL when the activity ends.
		DataCache.setAcmUrl(app.getApplicationContext(), "");
		
		PartnersDataSource partnersDataSource = new PartnersDataSource(getApplicationContext());
		partnersDataSource.close();
		MessageDataSource messageDataSource = new MessageDataSource(getApplicationContext());
		messageDataSource.close();
		NewsDataSource newsDataSource = new NewsDataSource(getApplicationContext());
		newsDataSource.close();
	}
	
	/**
	 * Sends the current registration ID and the "1"/"0" status to the register-device request,
	 * reloading the ID from preferences first if it is empty.
	 */
	private void sendRegistrationIdToBackend(String notifs) {
		if(regid.isEmpty()) {
			regid = getRegistrationId(getApplicationContext());
		}
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		JSONObject jsonObj = new JSONObject();
		JSONObject notificationsType = new JSONObject();
		try {
			jsonObj.put("regid", regid);

			notificationsType.put("notification_status", sharedPrefs.getBoolean("notification_status", false));
			
			jsonObj.put("notifications", notificationsType);
			SettingsRestService.startActionRegisterDevice(app.getApplicationContext(), regid, notifs);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Hands registration to GCMHandler, started with the application context.
	 */
	private void registerInBackground() {
    	GCMHandler gcmH = new GCMHandler(getApplicationContext());
    	gcmH.start();
	}
	
	/**
	 * Handles the registration-ID broadcast: it stores the ID and registers the device with
	 * notifications on.
	 */
	private class Receiver extends BroadcastReceiver{
        
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The filter passes only GCM_REGISTRATION_ID_RECEIVED, and this check confirms the
			// action before reading the "regid" extra.
			if(intent.getAction().equals(GCM_REGISTRATION_ID_RECEIVED)){
				regid = intent.getStringExtra("regid");
				sendRegistrationIdToBackend("1");
			}
		}
	}
	
	/**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Reads a private preferences file named after the package.
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    /**
     * Returns the integer versionCode, which getRegistrationId compares against the code stored
     * with the ID.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
	/**
	 * Acts only when the slide menu closes; offset changes are ignored.
	 */
	private class SlideMenuListener implements SlideMenu.OnSlideStateChangeListener {
        @Override
        public void onSlideStateChange(int state) {
            if (state == SlideMenu.STATE_CLOSE) {
                // hides the keyboard and re-checks the login if the credentials were edited
                
            	EditText username = (EditText)findViewById(R.id.settingsUsername);
            	EditText password = (EditText)findViewById(R.id.settingsPassword);
                
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard for both fields, whichever one had focus.
                imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
        		
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				
				// The email is compared ignoring case and the password exactly, so changing only
				// the email's case does not trigger a new login check.
				if(!username.getText().toString().equalsIgnoreCase(DataCache.getEmail(app.getApplicationContext())) ||
						!password.getText().toString().equals(DataCache.getPassword(app.getApplicationContext()))) {
					// Saves the new credentials before the login check, which runs against the
					// stored values.
					DataCache.saveInternalCredentials(app.getApplicationContext(), username.getText().toString(), password.getText().toString());
					SettingsRestService.startActionCheckLogin(app.getApplicationContext());
				}
            }
        }
        
        @Override
        public void onSlideOffsetChange(float offsetPercent) {
        }
    }
	
	/**
	 * Uploads the first queued task, or removes it if its sound file is gone. removeTaskFromQueue
	 * calls flushQueue again, so a run of missing-file tasks is cleared in one call, one recursion
	 * per task, until a task with a file is uploaded or the queue is empty.
	 */
	public void flushQueue() {
		if (!offlineMode && voiceMsgForUpload == null) {
			
			task = queueDataSource.getFirstTask();
			
            if (task!=null) {
                // Setting the marker here blocks further flushes until a remove method or the
                // periodic runnable clears it.
                voiceMsgForUpload = new BaseVoiceMsg(task.getFilePath());
                File checkF = new File(voiceMsgForUpload.soundFileName);
                if (!checkF.exists()) {
                    BaseLogger.getInstance(getApplicationContext()).writeToLog("flushQueue: File doesn't exists, removing it from queue.");
                    removeTaskFromQueue();
                } else {
					try {
						// only checks that the task parameters are valid JSON
						new JSONObject (task.getActionParameters());
					} catch (JSONException e) {
						BaseLogger.getInstance(getApplicationContext()).writeToLog("flushQueue: Error getting delegation email.");
					}
                    uploadVoiceMessage(task);
                }
            }   
		} else {
			// This branch also runs whenever an upload is still in flight, not only in offline
			// mode.
			BaseLogger.getInstance(getApplicationContext()).writeToLog("ERROR FLUSHING QUEUE : offline mode or no voice message");
		}
    }
	
	/**
	 * Completion path for tasks tracked in the info table: removes the task by id and date,
	 * deletes its file and moves on to the next task.
	 */
	public void updateOnFinishInfo (BaseRequestResult result) {
        BaseLogger.getInstance(getApplicationContext()).writeToLog("Upload finished ok");
        removeTaskFromQueueInfo();
    }
	
	protected void removeTaskFromQueueInfo() {
        if (task!=null) {
            queueDataSource.removeFromInfo(task.getId(), task.getDate());
            removeRecordedFile();
            voiceMsgForUpload = null;
        }
        flushQueue();
    }
	
	/**
	 * Starts the upload service for one task after checking that its parameters are valid JSON.
	 */
	protected void uploadVoiceMessage(BaseQueueItem taskq) {
        try {
        	// a task whose parameters are not valid JSON is not uploaded but removed, so it does not block the queue
        	new JSONObject(taskq.getActionParameters());
        	
        	BaseRESTService.startActionUploadQueueItem(getApplicationContext(), taskq);
        } catch(final JSONException ex) {
        	removeTaskFromQueue();
        } catch(final Exception ex) {
        }
    }

	/**
	 * Removes the task by its file path, deletes the recording, clears the in-flight marker and
	 * starts the next upload.
	 */
	protected void removeTaskFromQueue() {
        if (task!=null) {
            queueDataSource.removeFromQueue(task.getFilePath());
            removeRecordedFile();
            voiceMsgForUpload = null;
        }	
        flushQueue();
    }
	
	/**
	 * Deletes the current message's sound file if it still exists and logs whether the delete
	 * succeeded.
	 */
	protected void removeRecordedFile() {
		if (voiceMsgForUpload != null) {
			String filename = voiceMsgForUpload.soundFileName;
		    File fileq = new File(filename);
		    if(fileq.exists()) {
		        boolean deleted = fileq.delete();
		        BaseLogger.getInstance(getApplicationContext()).writeToLog("file " + voiceMsgForUpload.soundFileName + " deleted: " + deleted);
		    }
		}
	}
	
	/**
	 * Completion path for normal queue tasks: removes the task, which also starts the next upload.
	 */
	public void updateOnFinish (BaseRequestResult result) {
        BaseLogger.getInstance(getApplicationContext()).writeToLog("Upload finished ok");
        removeTaskFromQueue();
    }
	
	/**
	 * Does nothing when push is off. Otherwise it reuses a valid stored ID or starts a new
	 * registration.
	 */
	public void checkForRegistrationId() {
		if(DataCache.getPushNotification(app.getApplicationContext())) {
			regid = getRegistrationId(getApplicationContext());
            if (regid.isEmpty()) {
            	registerInBackground();
            } else {
            	sendRegistrationIdToBackend("1");
            }
		}
	}
	
	/**
	 * Shows a "not logged in" alert when either stored credential is empty; callers carry on
	 * either way.
	 */
	public void loginError() {
		if(DataCache.getEmail(app.getApplicationContext()).isEmpty() || DataCache.getPassword(app.getApplicationContext()).isEmpty()) {
			Utils.getAlertDialogWithOkButton(this, "", getString(R.string.not_login), "").show();
		}
	}
	
	/**
	 * Counts above 0 show the number and bubble; 0 or less hides both. INVISIBLE keeps the layout
	 * space. For example (3, 0, 1) shows 3 on anfragen, hides leads and shows 1 on partner.
	 */
	public void updateBubbleCount(int anfragen, int leads, int partners){
		if(anfragen > 0) {
			anfragenCount.setVisibility(View.VISIBLE);
			anfragenIcon1.setVisibility(View.VISIBLE);
			anfragenCount.setText(String.valueOf(anfragen));
		}
		else {
			anfragenCount.setVisibility(View.INVISIBLE);
			anfragenIcon1.setVisibility(View.INVISIBLE);
		}
		
		if(leads > 0) {
			leadsCount.setVisibility(View.VISIBLE);
			leadsIcon1.setVisibility(View.VISIBLE);
			leadsCount.setText(String.valueOf(leads));
		}
		else {
			leadsCount.setVisibility(View.INVISIBLE);
			leadsIcon1.setVisibility(View.INVISIBLE);
		}
		
		if(partners > 0) {
			partnerCount.setVisibility(View.VISIBLE);
			partnerIcon1.setVisibility(View.VISIBLE);
			partnerCount.setText(String.valueOf(partners));
			
		}
		else {
			partnerCount.setVisibility(View.INVISIBLE);
			partnerIcon1.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Opens the message store and passes its unseen anfragen, leads and received-partner counts to
	 * updateBubbleCount.
	 */
	public void onLoadShowBubbles(){
		MessageDataSource cds = new MessageDataSource(app.getApplicationContext());
		cds.open();
		int anfragenUnseen = cds.getNumberOfUnseenAnfragenMessages();
		int leadsUnseen = cds.getNumberOfUnseenLeadsMessages();
		int partnersUnseen = cds.getNumberOfUnseenPartnersRcvMessages();
		updateBubbleCount(anfragenUnseen, leadsUnseen, partnersUnseen);
	}
}
