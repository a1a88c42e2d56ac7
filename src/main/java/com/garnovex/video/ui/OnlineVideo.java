/*
 * Hosts a WebView that shows the app's server pages and adds the menu flag and the stored passport
 * to every own-server address before loading it. Own-server links are routed from
 * shouldOverrideUrlLoading through loadMainView and composeUrl. strAuthorUrl keeps the current
 * address for refresh and for auth retries. Pages can call two script objects to read device
 * details, step back through history, or start the player, download and My video screens.
 * m_vwcClient and m_handler share m_bWebViewLoading to show a progress animation while pages load.
 * finish either closes this activity or, inside tabs, broadcasts an exit.
 */
package com.garnovex.video.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnovex.common.utils.JsonParser;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.InputVideo;
import com.garnovex.video.utils.VideoCfg;

import java.util.List;

public class OnlineVideo extends BasicActivity {
	final static int MSG_WEBVIEW_LOAD_ERR_PAGE	= 1000;
	final static int MSG_WEBVIEW_AUTH			= 1001;
	final static int MSG_DELAY_HIDE_PROGRESS	= 1002;
	final static int MSG_SHOW_PROGRESS			= 1003;
	
	private static final Logger logger = new Logger();
	
	WebView webView = null;
	LinearLayout llProgress = null;
	LinearLayout llProgressBg = null;
	ImageView ivProgress = null;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; m_handler reads it to decide whether a
	 * delayed hide still applies.
	 */
	boolean m_bWebViewLoading = false;
	/**
	 * Address of the page to show, taken from the strAuthorUrl extra or from the last own-server
	 * link followed. loadMainView fills in the default recent-videos page when it is null.
	 */
	private String strAuthorUrl = null;
	/**
	 * Screen chosen by invoke for the down and show ops; it is reset to null at the start of each
	 * op, so a previous op's screen is never started again.
	 */
	private Intent mIntent = null;
	private String mParam = null;
	/**
	 * Decides whether finish closes this activity or asks the tab host to exit.
	 */
	private boolean mTabFlag = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_video);		
		
		webView = (WebView) findViewById(R.id.webview);
		llProgress = (LinearLayout) findViewById(R.id.progressbar_layer);
		llProgressBg = (LinearLayout) findViewById(R.id.progress_bg);
		ivProgress = (ImageView) findViewById(R.id.progress_cnt);
		
		// JavaScript is on because pages call the bqssys and bqsplugin objects; saved passwords
		// and form data are turned off.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setNeedInitialFocus(false);		
		webView.getSettings().setDefaultTextEncodingName("utf-8");
        
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// Cookies are accepted process-wide through the shared CookieManager, not just for this
		// view.
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
				
		webView.setWebChromeClient(m_webChromeClient);
		webView.setWebViewClient(m_vwcClient);
		
		// Both answer only the app's own pages (isOwnUrl), not a page from elsewhere.
		webView.addJavascriptInterface(loadDownloadSoftwareInterface, "bqssys");
		webView.addJavascriptInterface(loadActivityInterface, "bqsplugin");
		
		// Shows the progress bar before any page has started loading.
		m_handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		
		strAuthorUrl = getIntent().getStringExtra("strAuthorUrl");
		// tabflag defaults to true, so an activity started without it behaves as a tab page on
		// finish.
		mTabFlag = getIntent().getBooleanExtra("tabflag", true);
		hasAd = true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		logger.d("onDestroy");
		super.onDestroy();
        try {
        	// The client is detached first so that loading the placeholder page fires none of
        	// m_vwcClient's callbacks, such as posting progress messages. Any failure here is only
        	// logged.
        	webView.setWebViewClient(null);
        	webView.loadData("<html><body>Destroied</body></html>", "text/html", "utf-8");
        	webView.destroy();
        } catch (Exception ex) {
        	logger.e("Failed to clear webview " + ex.toString());
        }
    }
    
    /**
     * When mTabFlag is true, this activity is not closed here; a MAIN_TAB_ACTION_EXIT broadcast is
     * sent instead. The back key, goback and backhome all exit through this path.
     */
    @Override
	public void finish() {
		// in a tab: send exit broadcast
		// otherwise: finish self
		if (mTabFlag == true) {
			Intent i = new Intent("MAIN_TAB_ACTION_EXIT");
			sendBroadcast(i);
		} else {
			super.finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back skips entries that repeat the page just behind the current one, so the user does
        // not step through duplicates. canGoBack guarantees at least two entries, so index cnt - 2
        // exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            WebBackForwardList wbfl = webView.copyBackForwardList();
            int gobackCnt = 0;
            int cnt = wbfl.getSize();
            String curl = wbfl.getCurrentItem().getUrl();
            String burl = wbfl.getItemAtIndex(cnt - 2).getUrl();
            if (cnt > 2) {
            	// Counts every earlier entry equal to burl wherever it sits in the list, not only
            	// neighbouring ones.
            	for (int i = cnt - 3; i >= 0; i--) {
                    String durl = wbfl.getItemAtIndex(i).getUrl();
                    if (durl.equalsIgnoreCase(burl)) {
                    	++gobackCnt;
                    }
            	}
            }
            if (curl.equalsIgnoreCase(burl)) {
            	++gobackCnt;
            }
            
            logger.e(wbfl.getCurrentIndex() + " : " + wbfl.getSize() + " : " + gobackCnt);
            
            // Example: history [B, B, B] gives cnt 3, one match in the loop plus one for curl, so
            // gobackCnt is 2 >= 2 and the activity finishes. History [A, B, B, B] gives gobackCnt
            // 2 < 3, so goBackOrForward(-3) lands on A.
            if (gobackCnt >= cnt - 1) {
            	finish();
            } else {
                logger.d("C: " + webView.getUrl());
                webView.goBackOrForward(-1 - gobackCnt);                
                logger.d("F: " + webView.getUrl());
            }
            
            return true; 
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public void refresh() {
    	// A page already shown is reloaded. With no page yet, loadMainView builds the address from
    	// strAuthorUrl or the default page. Offline, either case calls openConnection instead.
    	String url = webView.getUrl();
    	logger.d("Refresh: " + url);
    	
    	if(url != null && url.length() > 0) {
        	if(isNetworkAvailable()) {
        		webView.reload();
        	} else {
        		openConnection();
        	}
    	} else {
        	url = composeUrl("http://" + VideoCfg.m_strServerHost + "/music/h/ophone/video.action?recent=1");
        	if (strAuthorUrl != null) {
        		url = composeUrl(strAuthorUrl);
        	}
        	logger.d("URL: " + url);
        	if(isNetworkAvailable()) {
        		loadMainView();
        	} else {
        		openConnection();
        	}
    	}
    }
    
    private String addParam2Url(String originUrl, String paramName, String paramValue) {
    	String url = originUrl;
    	if(originUrl == null || originUrl.length() < 2 || 
    			paramName == null || paramName.length() <= 0 || 
    			paramValue == null || paramValue.length() <= 0) {
    		logger.e("invalid param, originUrl: " + originUrl + ", paramValue: " + paramValue + ", paramName: " + paramName);
    		return url;
    	}
    	
    	int idxSep = url.indexOf("?");
    	int idxParam = url.indexOf(paramName);
    	if(idxParam < 0) {
    		if(idxSep < 0) {
    			url += "?";
    		} else if(idxSep < url.length() - 1) {
    			url += "&";
    		}
    		url += (paramName + "=" + paramValue);
    	}
    	return url;
    }
    
    /**
     * Whether the url is on the app's own server, whose host and port server_host names.
     */
    private boolean isOwnUrl(String url) {
    	return url != null && VideoCfg.m_strServerHost != null
    			&& VideoCfg.m_strServerHost.equalsIgnoreCase(Uri.parse(url).getAuthority());
    }
    
    private String composeUrl(String url) {
    	// Returns null for a null url or one under two characters. Otherwise it adds needmenu=true
    	// to /music paths and always adds borqsPassport, using a fixed value when no passport is
    	// stored.
    	if(url == null || url.length() < 2) {
    		logger.e("invalid param, url: " + url);
    		return null;
    	}
    	
    	String passPort = LoginDao.getInstance(this).getPassportLocal();
    	if (passPort == null || passPort.length() <= 0) {
    		passPort = "abc";
    	}
    	
    	if(url.indexOf("/music") >= 0) {
        	url = addParam2Url(url, "needmenu", "true");
    	}
    	
    	// Besides building the url, this pushes the same passport into NetworkMgr, so each load
    	// keeps it in step with what the page receives.
    	NetworkMgr.getInstance(this).updatePassport(passPort);
	    url = addParam2Url(url, "borqsPassport", passPort);
    	
    	return url;
    }
    
    @Override
    protected void loadMainView() {
    	// Defaults to the recent-videos page on VideoCfg.m_strServerHost and stores it, so later
    	// refreshes and auth retries reuse the same address.
    	if (strAuthorUrl == null) {
    		strAuthorUrl = "http://" + VideoCfg.m_strServerHost + "/music/h/ophone/video.action?recent=1";
    	}
    	String url = composeUrl(strAuthorUrl);
    	logger.d("URL: " + url);
		webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
        super.loadMainView();
    }
       
    WebChromeClient m_webChromeClient = new WebChromeClient () {
    };
    
    WebViewClient m_vwcClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, 
				int errorCode, String description, String failingUrl) {
			logger.d("onReceivedError: errorCode = "	+ errorCode 
					+ ", description = " + description + ", failingUrl = "+ failingUrl);	
        	// Connect failures go to openConnection and auth failures go to loginTask; other
        	// codes, including ERROR_UNKNOWN, are only logged.
        	switch (errorCode) {
        		case ERROR_UNKNOWN:
        			break;
        		    case ERROR_CONNECT:
        			openConnection();
        			break;
        		    case ERROR_UNSUPPORTED_AUTH_SCHEME:
        		    case ERROR_AUTHENTICATION:
        			loginTask();
        			break;
        	}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			m_bWebViewLoading = false;
			// The hide waits 200 ms and is skipped if another page starts in between, so a
			// redirect chain keeps the bar up instead of flickering.
			m_handler.sendEmptyMessageDelayed(MSG_DELAY_HIDE_PROGRESS, 200);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			m_bWebViewLoading = true;
			m_handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, 
				String host, String realm) {
			logger.d("onReceivedHttpAuthRequest: " + host + ", " + realm + ", url: " + view.getUrl());	
			if (strAuthorUrl != null) {
				int idxSep = strAuthorUrl.indexOf("?");
				if (idxSep > 0) {
					strAuthorUrl = strAuthorUrl.substring(0,idxSep);
				}
			}
		    registerTask();	
		}	    
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A url containing javascript anywhere is swallowed and not loaded. Own-server links
			// without /mobile go through loadMainView so they receive needmenu and the passport,
			// and strAuthorUrl tracks them for refresh and auth.
			if (url.indexOf("javascript") >= 0) {
				return true;	
			} else if(url.indexOf("/mobile") != -1 || !isOwnUrl(url)) {
				// a page from elsewhere loads as it is, without the passport
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				strAuthorUrl = url;
				if (isNetworkAvailable()) {
					loadMainView();
				} else {
					openConnection();
				}
				return true;
			}
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			// Resource loads whose url contains javascript skip the default handling.
			if (url.indexOf("javascript") < 0) {
				super.onLoadResource(view, url);
			}			
		}
	};
	
	Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_DELAY_HIDE_PROGRESS:
					// Hides only if no page has started since the finish that posted this message.
					if (m_bWebViewLoading == false) {
						llProgress.setVisibility(View.GONE);
						ivProgress.clearAnimation();
					}
					break;
				case MSG_SHOW_PROGRESS:
					llProgress.setVisibility(View.VISIBLE);
					Animation aniProgress = AnimationUtils.loadAnimation(OnlineVideo.this, R.anim.translate_loadding);
					// The progress background is at least half the screen width, and the loading
					// animation is set again each time this message arrives.
					llProgressBg.setMinimumWidth(Utils.getScreenWidth(OnlineVideo.this, false) / 2);
					ivProgress.setAnimation(aniProgress);
					break;
			}
		}
    };
    
    /**
     * Exposed to pages as bqssys; it opens a link in another app and answers device queries.
     */
    Object loadDownloadSoftwareInterface = new Object() {
    	public void invoke_browser(String downloadUrl) {
    		if (!isOwnUrl(webView.getUrl())) {
    			return;
    		}
    		// downloadUrl goes to ACTION_VIEW as given, so the system picks the app that handles
    		// it.
    		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(downloadUrl)); 
    		startActivity(intent);
    	}
    	
    	// Returns the named value as a string. An unknown name, a page not on the own server, or a
    	// failure reading the SIM operator all give the empty string.
    	public String get_info(String name) {
            String ret = "";
            if (!isOwnUrl(webView.getUrl())) {
            	return ret;
            }
    		if("display_width".equals(name)) {
    			ret = Integer.toString(Utils.getScreenWidth(OnlineVideo.this, true));
    		} else if("display_height".equals(name)) {
    			ret = Integer.toString(Utils.getScreenHeight(OnlineVideo.this, true));
    		} else if("display_density".equals(name)) {
    			ret = Float.toString(Utils.getScreenDensity(OnlineVideo.this));
    		} else if("webkit_width".equals(name)) {
    			ret = Integer.toString(webView.getWidth());
    		} else if("webkit_height".equals(name)) {
    			ret = Integer.toString(webView.getHeight());
    		} else if("client_version".equals(name)) {
    			ret = Utils.getAppVersionName(OnlineVideo.this);
    		} else if("imsi".equals(name)) {
    			ret = Utils.getIMSI(OnlineVideo.this);
    		} else if("operator".equals(name)) {
    		    try
    		    {
    		        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    		        return tm.getSimOperator();
    		    }
    		    catch(Exception ex)
    		    {
    		        // The exception is only printed; control falls through to return ret, which is
    		        // still empty.
    		        ex.printStackTrace();
    		    }
    		} else if("operator_name".equals(name)) {
    		    try
                {
                    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
                    return tm.getSimOperatorName();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
    		} else if("has_sdcard".equals(name)) {
    			return Utils.hasSDCard() ? "true" : "false";
    		} else if("display_lang".equals(name)) {
    			return getString(R.string.language);
    		} else if("font_scale".equals(name)) {
        		Configuration sysConf = getResources().getConfiguration();
        		return Float.toString(sysConf.fontScale);
    		} else if("sdk_ver".equals(name)) {
    			return Integer.toString(Utils.getSDKVersion());
    		} else if("is_oms".equals(name)) {
    			return Utils.isOPhone() ? "true" : "false";
    		}
    		return ret;
    	}
    };
    
    /**
     * Exposed to pages as bqsplugin. goback repeats the back-key logic of onKeyDown, and invoke
     * dispatches a JSON request by its op field.
     */
    Object loadActivityInterface = new Object() {
    	public void goback() {
    		if (!isOwnUrl(webView.getUrl())) {
    			return;
    		}
    		if (webView.canGoBack()) {
            	WebBackForwardList wbfl = webView.copyBackForwardList();
                int gobackCnt = 0;
                int cnt = wbfl.getSize();
                String curl = wbfl.getCurrentItem().getUrl();
                String burl = wbfl.getItemAtIndex(cnt - 2).getUrl();
                if (cnt > 2) {
                	for (int i = cnt - 3; i >= 0; i--) {
                        String durl = wbfl.getItemAtIndex(i).getUrl();
                        if (durl.equalsIgnoreCase(burl)) {
                        	++gobackCnt;
                        }
                	}
                }
                if (curl.equalsIgnoreCase(burl)) {
                	++gobackCnt;
                }
                
                logger.e(wbfl.getCurrentIndex() + " : " + wbfl.getSize() + " : " + gobackCnt);
                
                if (gobackCnt >= cnt - 1) {
                	finish();
                } else {
                    logger.d("C: " + webView.getUrl());
                    webView.goBackOrForward(-1 - gobackCnt);				
                    logger.d("F: " + webView.getUrl());
                }
            } else {
            	// With no history the activity finishes, whereas onKeyDown leaves such a key to
            	// the superclass.
            	finish();
            }    		
    	}
    	// param must be a JSON object whose op is play, down, show or backhome, matched ignoring
    	// case; unparsable input or a missing op does nothing.
    	public void invoke(String packagename, String param) {
    		if (!isOwnUrl(webView.getUrl())) {
    			return;
    		}
    		logger.d("Params: " + param);
    		mParam = param;
    		JsonParser parser = JsonParser.parse(mParam);
    		if(parser != null) {
    			String opType = parser.getStringValue("op");
    			if(opType != null) {
    				mIntent = null;
					if(opType.equalsIgnoreCase("play")) {
						List<InputVideo> list = parseListFromJson(mParam);
						if(list != null && list.size() > 0) {
							InputVideo video = list.get(0);
							Intent intent= new Intent(OnlineVideo.this, VideoPlayer.class);
							String url = video.streamingUrl;
							Uri uri = Uri.parse(url);
							intent.setDataAndType(uri, "video/*");
							startActivity(intent);
						}
					} else if(opType.equalsIgnoreCase("down")) {
						// down needs a videos entry. Inside Main, the My download tab is selected
						// asynchronously with the whole param; otherwise DownloadingList starts
						// with it as borqsParam.
						if(parser.jsonObj().has("videos")) {
							if (getParent() instanceof Main) {
								((Main)getParent()).changeCurrentTabAsync(getString(R.string.MyDownload), mParam);
							} else {
								// opened on its own, with no tabs: My download opens with the videos
								mIntent = new Intent(OnlineVideo.this, DownloadingList.class);
							}
						} else {
							logger.e("no videos object found in download request");
						}
					} else if(opType.equalsIgnoreCase("show")) {
						String view = parser.getStringValue("view");
						if(view != null) {
							// Any non-null view opens MyVideo; the view value reaches it only
							// inside the full param.
							mIntent = new Intent(OnlineVideo.this, MyVideo.class);
						} else {
							logger.e("null view value");
						}
					} else if (opType.equalsIgnoreCase("backhome")) {
						logger.v("back home.");
						// RESULT_OK is set before finish, which in a tab sends the exit broadcast
						// rather than closing this activity.
						OnlineVideo.this.setResult(RESULT_OK);
						OnlineVideo.this.finish();
						return;
					} else {
						logger.e("param is unkown...");
					}
    				
					// Every screen started here gets the full request JSON as borqsParam; play and
					// backhome never reach this with an intent set.
					if(mIntent != null) {
						if(mParam != null) {
		    				mIntent.putExtra("borqsParam", mParam);
		    			}
						startActivity(mIntent);
					}
    			}
    		}
    	}
    };
    
    /**
     * Returns the videos array as InputVideo objects, or null when the input is null or cannot be
     * parsed.
     */
    protected List<InputVideo> parseListFromJson(String jsonParam) {
    	if(jsonParam != null) {
    		JsonParser jsonParser = JsonParser.parse(jsonParam);
    		if(jsonParser != null) {
    			return jsonParser.getObjectList("videos", InputVideo.class);
    		}
    	}
    	
    	return null;
    }
}
