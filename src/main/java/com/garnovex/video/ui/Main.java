/*
 * Hosts a three-tab screen (online videos, all videos, downloads) under a custom bottom tab bar,
 * with a welcome image covering it until a network connection is confirmed. Worker threads and a
 * BroadcastReceiver never touch views directly; they post codes to mHandler, which runs the UI
 * changes. If no network is active after creation, openConnection asks DataConnectionMgr for a
 * connection and arms a timeout message. A CONNECTED broadcast cancels that timeout and reveals
 * the tabs; otherwise the timeout finishes the activity. An item handed in by the launching intent
 * goes to the downloads tab as a broadcast one second after that tab is selected.
 */
package com.garnovex.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.garnovex.common.network.OpenDataConnectionIfc;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.DataConnectionMgr;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.VideoCfg;

public class Main extends TabActivity implements TabHost.OnTabChangeListener{
	private final static Logger logger = new Logger();
	
	/**
	 * Menu item ids; refresh is added in group Menu.FIRST and the rest in group 0, which is how
	 * onPrepareOptionsMenu shows refresh only on tab 0.
	 */
	public static final int OPTION_ITEM_ID_ABOUT = 1;
	public static final int OPTION_ITEM_ID_PLAYER = 2;
	public static final int OPTION_ITEM_ID_INVITE = 3;
	public static final int OPTION_ITEM_ID_MORE = 4;
	public static final int OPTION_ITEM_ID_COMMENTS = 5;
	public static final int OPTION_ITEM_ID_EXIT = 6;
	public static final int OPTION_ITEM_ID_REFRESH = 7;
	public static final int OPTION_ITEM_ID_TECENT = 8;
	
	/**
	 * Broadcast actions: MSG carries an item or a param extra to the downloads tab, EXIT is
	 * handled by MsgReceiver below, and REFRESH is sent by the refresh menu item.
	 */
	public static final String TAB_ACTION_MSG = "MAIN_TAB_ACTION_MSG";
	public static final String TAB_ACTION_EXIT = "MAIN_TAB_ACTION_EXIT";
	public static final String TAB_ACTION_REFRESH = "MAIN_TAB_ACTION_REFRESH";
	/** held by this app alone (signature), needed to send to My download's receiver */
	public static final String TAB_ACTION_PERMISSION = "com.garnovex.video.permission.TAB_ACTION";
	
    private MyVideoHead mMyVideoHead = null;
    /**
     * Tab indicator views in tab order; child 0 of each is the icon ImageView and child 1 the
     * label TextView, which initTabs and onTabChanged cast directly.
     */
    private ViewGroup[] mLayouts = null;
    private LinearLayout mTabLayout = null;
	private ImageView mWelcomeView = null;
    
	/**
	 * Written by MsgReceiver, isNetworkAvailable and openConnection's worker thread; the receiver
	 * acts only while it is false, so MSG_NET_CONNECTED is posted once per false-to-true change.
	 */
	protected boolean m_bConnected = false;
    
	/**
	 * Message codes handled by mHandler.
	 */
	static final int MSG_CHANGE_TABHOST = 1004;
	static final int MSG_NET_CONNECTED = 1005;
	static final int MSG_NET_CONNECTED_FAILED = 1006;
	static final int MSG_SEND_DELAY_BROADCAST = 1007; 
	static final int MSG_SEND_EXIT = 1008;
    static final int MSG_TECENT_FLASH = 1009;
    
	// Download item passed in by the launching intent
	private DownloadItem paramItem = null;
	
    /** Handler for make send ui, cache messages from other thread */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	logger.d("handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_CHANGE_TABHOST:
                {
                	// Tab ids are the label strings set in initTabs, so the request is matched
                	// against the MyDownload label; any other tabspec is ignored.
                	String tabspec = msg.getData().getString("tabspec");
                	String param = (msg.getData().getString("param"));
	                if (tabspec != null && tabspec.equals(Main.this.getString(R.string.MyDownload))) {
	        			Message mg = this.obtainMessage(MSG_SEND_DELAY_BROADCAST);
	            		mg.getData().putString("borqsParam", param);
	        			// The broadcast is sent 1000 ms later rather than at once, after tab index
	        			// 2 (downloads) has been selected below.
	        			this.sendMessageDelayed(mg, 1000);
	        			Main.this.getTabHost().setCurrentTab(2);
	                }
                }
                	break;
                case MSG_NET_CONNECTED:
                	// Connection confirmed: reveal the tabs, hide the welcome image and dismiss
                	// any loading dialog.
                	mTabLayout.setVisibility(View.VISIBLE);
        			mWelcomeView.setVisibility(View.GONE);
        			Main.this.showContentProgress(false, null);
        			break;
                case MSG_NET_CONNECTED_FAILED:
                	// Timeout reached: the network is checked once more, so a connection that came
                	// up without a CONNECTED broadcast still opens the tabs; otherwise a toast is
                	// shown and the activity finishes.
                	if (Main.this.isNetworkAvailable()) {
                		mTabLayout.setVisibility(View.VISIBLE);
            			mWelcomeView.setVisibility(View.GONE);
            			Main.this.showContentProgress(false, null);
                	} else {
                		Toast.makeText(Main.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                		Main.this.showContentProgress(false, null);
                		Main.this.finish();
                	}
        			break;
                case MSG_SEND_DELAY_BROADCAST: {
                	// A param extra takes precedence over paramItem; when neither is present
                	// nothing is sent.
                	String pm = msg.getData().getString("borqsParam");
                	if(pm != null) {
	                	Intent it = new Intent(TAB_ACTION_MSG);
	            		it.putExtra("borqsParam", pm);
	            		Main.this.sendBroadcast(it);
                	} else if(paramItem != null){
                		Intent it = new Intent(TAB_ACTION_MSG);
	            		it.putExtra("item", paramItem);
	            		Main.this.sendBroadcast(it);
	            		paramItem = null;
                	}
            	} break;
            	case MSG_SEND_EXIT:
        			// Exit confirmation; cancel has no listener, so it only closes the dialog.
        			new AlertDialog.Builder(Main.this).setTitle(android.R.string.ok)
    				.setMessage(R.string.dialog_confirm_exit)
    				.setNegativeButton(android.R.string.cancel, null)
    				.setPositiveButton(android.R.string.ok,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface arg0, int arg1) {
    								Main.this.finish();	
    							}
    					}).create().show();
    				break;
                default:
                    break;
            }
        }
    };
	
    public BroadcastReceiver MsgReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// On CONNECTED the pending timeout is removed first, so a late
			// MSG_NET_CONNECTED_FAILED cannot finish the activity after the tabs are shown.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				NetworkInfo activeNetInfo = (NetworkInfo)intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
					if (!m_bConnected) {
						Main.this.mHandler.removeMessages(MSG_NET_CONNECTED_FAILED);
						Main.this.mHandler.sendEmptyMessage(MSG_NET_CONNECTED);
						m_bConnected = true;
					}
				}
			}
			// An exit request on tab 0 asks for confirmation; on any other tab it only returns to
			// tab 0, so leaving from another tab takes two requests.
			if (TAB_ACTION_EXIT.equals(intent.getAction())) {
				if (Main.this.getTabHost().getCurrentTab() == 0)
					Main.this.mHandler.sendEmptyMessage(MSG_SEND_EXIT);
				else
					Main.this.getTabHost().setCurrentTab(0);
			}
		}
    };
    
    /**
     * At most one loading dialog exists; null whenever none is showing.
     */
    private ProgressDialog mProgress = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        mTabLayout = (LinearLayout)findViewById(R.id.MainView);
    	mWelcomeView = (ImageView)findViewById(R.id.EntryView);
    	
        // Tabs must exist before getTabHost().setCurrentTab can select one.
        initTabs();
        
        TabHost tabHost = getTabHost();
        // An item in the launching intent opens the downloads tab (index 2) and schedules
        // MSG_SEND_DELAY_BROADCAST in 1000 ms, which broadcasts paramItem because that message has
        // no param extra.
        this.paramItem = getIntent().getParcelableExtra("item");
        if(paramItem != null) {
        	tabHost.setCurrentTab(2);
        	mHandler.sendEmptyMessageDelayed(MSG_SEND_DELAY_BROADCAST, 1000);
        } else {
        	tabHost.setCurrentTab(0);
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	// Config is loaded here, before onCreateOptionsMenu reads VideoCfg fields.
    	VideoCfg.load(this);
    	
    	DataConnectionMgr.getInstance(this);
        // Register a receiver for connectivity changes and exit requests.
        IntentFilter msgFilter = new IntentFilter();
        msgFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        msgFilter.addAction(TAB_ACTION_EXIT);
        
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(MsgReceiver, msgFilter);
        
        // isNetworkAvailable also sets m_bConnected; without a network the connection is opened in
        // the background and a cancellable loading dialog covers the wait.
        if (Main.this.isNetworkAvailable()) {
        	mTabLayout.setVisibility(View.VISIBLE);
        	mWelcomeView.setVisibility(View.GONE);
        } else {
        	openConnection();
        	this.showContentProgress(true, this.getString(R.string.dialog_loading));
        }
    }

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(MsgReceiver);
    	DataConnectionMgr.getInstance(this).kill();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.FIRST, OPTION_ITEM_ID_REFRESH, 0, getText(R.string.refresh)).setIcon(R.drawable.menu_icon_refresh);
		menu.add(0, OPTION_ITEM_ID_ABOUT, 0, getText(R.string.about)).setIcon(R.drawable.menu_icon_sysinfo);
    	menu.add(0, OPTION_ITEM_ID_INVITE, 0, getText(R.string.invite)).setIcon(R.drawable.menu_icon_invite);
    	// The more-apps item is shown when the property is null or anything other than "0".
    	if (VideoCfg.m_strPropertyMobeeMore == null
				|| !VideoCfg.m_strPropertyMobeeMore.equals("0")) {				
    		menu.add(0, OPTION_ITEM_ID_MORE, 0, getText(R.string.moreapp)).setIcon(R.drawable.menu_icon_moreapp);
		}
    	menu.add(0, OPTION_ITEM_ID_COMMENTS, 0, getText(R.string.comments)).setIcon(R.drawable.menu_icon_discuss);
    	menu.add(0, OPTION_ITEM_ID_EXIT, 0, R.string.exit).setIcon(R.drawable.menu_icon_exit);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTION_ITEM_ID_TECENT: {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens a fixed web page with whatever app handles ACTION_VIEW.
				i.setData(Uri.parse("http://sd.3g.qq.com/g/s?aid=index&g_f=990130"));
				startActivity(i);
				break;
			}
			case OPTION_ITEM_ID_REFRESH: {
				// Tabs listening for TAB_ACTION_REFRESH reload their content.
				Intent it = new Intent(TAB_ACTION_REFRESH);
        		sendBroadcast(it);
				break;
			}
			case OPTION_ITEM_ID_ABOUT:
				Intent intent = new Intent(this, AboutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case OPTION_ITEM_ID_INVITE:
				menuInvite();
				break;
			case OPTION_ITEM_ID_MORE:
				Intent itnt = new Intent(this, OnlineVideo.class);
				itnt.putExtra("tabflag", false);
				// Page address built from the configured server host.
				itnt.putExtra("strAuthorUrl", "http://"+ VideoCfg.m_strServerHost +"/mobile/softwaredownload/clientlist.action");
				itnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(itnt);
				break;
			case OPTION_ITEM_ID_COMMENTS:
				Intent intnt = new Intent(this, OnlineVideo.class);
				intnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intnt.putExtra("tabflag", false);
				// The local passport string from LoginDao is appended as query parameters,
				// followed by a from parameter.
				intnt.putExtra("strAuthorUrl", "http://"+ VideoCfg.m_strServerHost 
						+ "/mobile/customservice/executeask.action?" 
						+ LoginDao.getInstance(this).getPassportLocal() + "&from=android_video");
				startActivity(intnt);
				break;
			case OPTION_ITEM_ID_EXIT: 
				mHandler.sendEmptyMessage(MSG_SEND_EXIT);
				break;
		}
		// The base result is returned whichever item was handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Group 0 is always visible; group Menu.FIRST (refresh) only on tab 0.
		if (this.getTabHost().getCurrentTab() == 0) {
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(Menu.FIRST, true);
		} else {
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(Menu.FIRST, false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
	private void menuInvite() {
		// The {1} placeholder in the invite template is replaced with the user id; a trailing
		// space is appended first.
		String msg = (this.getResources().getString(R.string.msg_invite))+" ";
		String userId = LoginDao.getInstance(this).getUserId();
		String number = "";
		// Empty recipient, so the user picks who receives the SMS.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		// When Utils.isOPhone() is true the body goes in key_message_body with compose and
		// exit-on-sent flags; otherwise in the sms_body extra.
		if (Utils.isOPhone()) {
			msg = StrUtil.replaceStr(msg, "{1}", userId);
			intent.putExtra("key_message_body", msg);
			intent.putExtra("key_compose_mode", true);
			intent.putExtra("key_exit_on_sent", true);
		} else {
			msg = StrUtil.replaceStr(msg, "{1}", userId);
			intent.putExtra("sms_body", msg);
		}
		startActivity(intent);
	}
	
    private void initTabs() {
    	// Screen size in pixels picks the tab icon size below.
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);	    	
    	// Labels double as tab ids, and this order fixes the indexes 0, 1 and 2 used by
    	// setCurrentTab elsewhere.
    	String[] tabIds = new String[3];
    	tabIds[0] = getText(R.string.Onlinevideo).toString();
    	tabIds[1] = getText(R.string.Allvideo).toString();
    	tabIds[2] = getText(R.string.MyDownload).toString();
    	         
    	TabHost tabHost = getTabHost();
    	tabHost.setOnTabChangedListener(this);
    	TabHost.TabSpec onlineTab = tabHost.newTabSpec(tabIds[0]);
    	onlineTab.setIndicator(tabIds[0],getResources().getDrawable(R.drawable.online_tab));
    	Intent onlineIntent = new Intent(this, OnlineVideo.class);
    	onlineTab.setContent(onlineIntent);
    	tabHost.addTab(onlineTab);
		
    	TabHost.TabSpec allVideosTab = tabHost.newTabSpec(tabIds[1]);
    	allVideosTab.setIndicator(tabIds[1],getResources().getDrawable(R.drawable.local_tab));
    	Intent allVideosIntent = new Intent(this, VideoList.class);
    	allVideosTab.setContent(allVideosIntent);
    	tabHost.addTab(allVideosTab);
		
    	TabHost.TabSpec downloadTab = tabHost.newTabSpec(tabIds[2]);
    	downloadTab.setIndicator(tabIds[2],getResources().getDrawable(R.drawable.download_tab));
		Intent downloadIntent = new Intent(this, DownloadingList.class);
		downloadTab.setContent(downloadIntent);
		tabHost.addTab(downloadTab);
    	     
    	mLayouts = new ViewGroup[3];
    	TabWidget tabWidget = tabHost.getTabWidget();
    	for (int i = 0; i < tabWidget.getChildCount() ; i++) {
    	  ViewGroup tabView = (ViewGroup)tabWidget.getChildAt(i);
    	  mLayouts[i] = tabView;
    	  tabView.setBackgroundResource(R.drawable.bottom_tab_button_bg_drawable); 	  
    	  ImageView iv = (ImageView)mLayouts[i].getChildAt(0);
    	  android.view.ViewGroup.LayoutParams iconParams = iv.getLayoutParams();
    	  
    	  logger.d(dm.widthPixels + "-------" + dm.heightPixels);
    	  
    	  // Tiers go by the shorter side: above 480 gives 80x80 tabs with 60 px icons (540x960
    	  // qualifies), above 320 gives 60 px icons (480x800), else 35 px (320x480). A square
    	  // screen fails both strict comparisons and gets 35 px.
    	  if((dm.widthPixels > 480 && dm.widthPixels < dm.heightPixels) 
  			|| (dm.heightPixels > 480 && dm.heightPixels < dm.widthPixels)) {
    	  	  ViewGroup.LayoutParams tabParams = mLayouts[i].getLayoutParams();
    	      tabParams.height = 80;
    		  tabParams.width = 80;
    		  
    		  iconParams.height = 60;
    		  iconParams.width = 60;	
    		  mLayouts[i].getChildAt(1).setPadding(0, 0, 0, 10);
    	  } else if((dm.widthPixels > 320 && dm.widthPixels < dm.heightPixels) 
    			|| (dm.heightPixels > 320 && dm.heightPixels < dm.widthPixels)){
    		  iconParams.height = 60;
    		  iconParams.width = 60;
    		  mLayouts[i].getChildAt(1).setPadding(0, 0, 0, 10);
    		  
    	  } else {
    		  iconParams.height = 35;
    		  iconParams.width = 35;

    		  mLayouts[i].getChildAt(1).setPadding(0, 0, 0, 6);    		  
    	  }
    	  
    	  // Tab 0 starts highlighted; onTabChanged recolors the labels whenever another tab is
    	  // selected.
    	  if (i == 0) {
    		  ((TextView)mLayouts[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.navigationHighTextColor));
    	  } else {
    		  ((TextView)mLayouts[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.navigationTextColor));
    	  }    
          mLayouts[i].getChildAt(1).invalidate();
          
    	}
    }
	
	@Override
	public void onTabChanged(String tabId) {
    	// onTabChanged can fire while initTabs is still adding tabs, before mLayouts is assigned.
    	if(mLayouts != null) {
	    	for (int i = 0; i < mLayouts.length; i++) {
		    	if(getTabHost().getCurrentTab() == i) {
		    		((TextView)mLayouts[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.navigationHighTextColor));
		    	} else {
		    		((TextView)mLayouts[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.navigationTextColor));
		    	}   
		    	mLayouts[i].getChildAt(1).invalidate();
	    	}
    	}
	}
	
	/**
	 * Callable from any thread; a pending tab change is dropped first, so only the latest request
	 * is handled by mHandler.
	 */
	public void changeCurrentTabAsync(final String tabspec, final String param) {
		new Thread() {
			@Override
			public void run() {
				Main.this.mHandler.removeMessages(MSG_CHANGE_TABHOST);
				Message msg = Main.this.mHandler.obtainMessage(MSG_CHANGE_TABHOST);
				msg.getData().putString("tabspec", tabspec);
				msg.getData().putString("param", param);
				Main.this.mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * openDataConnection runs on a worker thread; afterwards the flag is reset so the next
	 * CONNECTED broadcast is acted on, and MSG_NET_CONNECTED_FAILED is armed after
	 * OPEN_DATA_CONNECTION_TIMEOUT_MS.
	 */
	private void openConnection() {
		new Thread() {
			@Override
			public void run() {
				DataConnectionMgr.getInstance(Main.this).openDataConnection();
				m_bConnected = false;
				Main.this.mHandler.sendEmptyMessageDelayed(MSG_NET_CONNECTED_FAILED, OpenDataConnectionIfc.OPEN_DATA_CONNECTION_TIMEOUT_MS);
			}
		}.start();
	}
	
	/**
	 * Returns whether an active network is connected, and stores the same answer in m_bConnected.
	 */
	private boolean isNetworkAvailable(){
    	boolean bFlag = false;
    	ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = cwjManager.getActiveNetworkInfo();
    	if(info != null && info.isConnected()){
    		m_bConnected = true;
    		bFlag = true;
    	}else{
    		m_bConnected = false;
    		bFlag = false;
    	}
    	return bFlag;
    }
	
	/**
	 * Showing while a dialog already exists does nothing, and msg is then ignored; its cancel
	 * button finishes the activity. Hiding dismisses the dialog and resets the field so a later
	 * show builds a new one.
	 */
	protected void showContentProgress(boolean bShow,String msg) {
		if (bShow) {
			if(mProgress == null) {
				mProgress = new ProgressDialog(this);
	            mProgress.setMessage(msg);
	            mProgress.setIndeterminate(true);
	            mProgress.setButton(this.getResources().getString(android.R.string.cancel), 
	            	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mProgress.cancel();
							mProgress.dismiss();
							mProgress = null;
							Main.this.finish();
						}
	            	});
	            mProgress.show();
			}
		} else {
			if(mProgress != null) {
				mProgress.hide();
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}
}
