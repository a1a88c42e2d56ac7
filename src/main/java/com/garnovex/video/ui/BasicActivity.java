/*
 * Base screen that binds to TaskService and runs a startup chain through it: check the network,
 * refresh function-entry data when older than an hour, then reuse a stored passport or
 * auto-register and log in, and finally show the main view with ads and a version check. Each
 * server job is a Bundle naming an object and action passed to startTask, and m_nTaskId holds the
 * id of the latest job started. The service callback acts only on results whose id matches it. A
 * connectivity broadcast and the Handler restart checkRegister when the network comes up, or close
 * the screen after a timeout. Subclasses may set hasAd and override refresh and
 * onContentProgressCanceled.
 */
package com.garnovex.video.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garnovex.common.network.OpenDataConnectionIfc;
import com.garnovex.common.service.IBkService;
import com.garnovex.common.service.IBkServiceCallback;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.DataConnectionMgr;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.service.TaskService;
import com.garnovex.video.ui.ad.AdMgr;
import com.garnovex.video.utils.VideoCfg;

import java.math.BigInteger;

public class BasicActivity extends Activity {
    private static final Logger logger = new Logger();
    /**
     * Filled from LoginDao after a successful auto_reg result and sent by loginTask along with
     * m_bUserIsTmp.
     */
    protected String sOriginalUserName = "";
    protected String sOriginalPassword = "";
    protected boolean m_bUserIsTmp = false;
    protected boolean m_bConnected = false;
    /**
     * -1 means no job is awaited; checkAdCfgTask and checkVersionTask start only at -1, and the
     * callback resets it when a matching result arrives.
     */
    protected int m_nTaskId = -1;
    protected boolean m_bServiceConnected = false;
    /** Whether TaskService is bound, so that onDestroy unbinds it. */
    private boolean m_bBound = false;
    /**
     * Set in onPause and cleared in onResume; read through isPaused.
     */
    protected boolean m_bPaused = false;
    protected ProgressDialog mProgress = null;
    /**
     * While false, showAd does nothing, so no ad slot is inflated.
     */
    protected boolean hasAd = false;
    protected AdMgr m_adMgr = null;
    /**
     * Set by showAd and cleared by hideAd; the delayed MSG_DELAY_SHOW_AD shows the ad only if this
     * is still set, so pausing within the 2 s delay prevents the ad from appearing.
     */
    protected boolean m_bAdShown = false;

    protected static final int MSG_DELAY_SHOW_AD = 1101;
    protected static final int MSG_NET_CONNECTED = 1102;
    protected static final int MSG_NET_CONNECTED_FAILED = 1103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent it = new Intent();
        it.setClass(this, TaskService.class);
        // The application context holds the binding, and the result decides whether onDestroy
        // unbinds; the startup chain begins only once onServiceConnected fires.
        m_bBound = getApplicationContext().bindService(it, mConnection, Context.BIND_AUTO_CREATE);
        // The returned instance is not kept here; onDestroy fetches the same singleton to kill it.
        DataConnectionMgr.getInstance(this);
        IntentFilter msgFilter = new IntentFilter();
        msgFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This custom action only triggers the refresh hook.
        msgFilter.addAction("MAIN_TAB_ACTION_REFRESH");
        registerReceiver(MsgReceiver, msgFilter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onPostCreate.
        unregisterReceiver(MsgReceiver);
        DataConnectionMgr.getInstance(this).kill();
        // A pending timeout or ad message must not run on a destroyed activity.
        m_bhandler.removeCallbacksAndMessages(null);
        // Unbound whether or not the connection completed, so no late onServiceConnected runs
        // checkRegister on a destroyed activity.
        if (m_bBound) {
            getApplicationContext().unbindService(mConnection);
            m_bBound = false;
        }
        mService = null;
    }

    @Override
    protected void onPause() {
        // Runs before the pause so m_bAdShown is cleared and a pending delayed ad message does
        // nothing.
        this.hideAd();
        m_bPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        m_bPaused = false;
        super.onResume();
        this.showAd();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.showAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void loadMainView() {
        this.showAd();
        this.checkVersionTask();
    }

    /**
     * Decides the next startup step: without network it opens a connection, with stale
     * function-entry data it fetches it, otherwise it reuses a passport or registers. Example:
     * stored time 1,000,000 ms with a 3,600,000 ms interval means a re-fetch once the clock passes
     * 4,600,000; a missing value counts as 0, so it always fetches.
     */
    protected void checkRegister() {
        logger.d("checkRegister");
        if (this.isNetworkAvailable()) {
            long curTime = System.currentTimeMillis();
            String nft = LoginDao.getInstance(this).getValue("functionentry",
                    "_LastFetchTime");
            long lFetchTime = 0;
            if (nft != null && nft.length() > 0) {
                // Stored text that is not a plain number makes parseLong throw
                // NumberFormatException out of this method.
                lFetchTime = Long.parseLong(nft);
            }
            // One hour (FETCH_INTERVAL_MS). When the function entry task finishes, its callback
            // runs checkRegister again.
            if ((lFetchTime + LoginDao.FunctionEntry.FETCH_INTERVAL_MS) < curTime) {
                // Function entry data missing or older than an hour.
                this.FETask();
            } else {
                // Function entry data is fresh.
                String passport = LoginDao.getInstance(this).getPassportLocal();
                logger.d("Passport: " + passport);
                if (passport != null && passport.length() > 0) {
                    // Has Register Data.
                    NetworkMgr.getInstance(this).updatePassport(passport);

                    this.loadMainView();
                } else {
                    // No Register Data.
                    this.registerTask();
                }
            }
        } else {
            // The outcome returns through MsgReceiver on a CONNECTED broadcast or through the
            // MSG_NET_CONNECTED_FAILED timeout.
            this.openConnection();
        }
    }

    /**
     * Does nothing until the service is bound; onServiceConnected calls checkRegister again, so
     * the chain resumes then. The result reaches the callback, which calls checkRegister.
     */
    protected void FETask() {
        if (this.mService != null) {
            Bundle params = new Bundle();
            params.putString("__obj", "sys");
            params.putString("__action", "checkfunctionentry");
            try {
                m_nTaskId = mService.startTask(params, m_nCallbackIdentifier);
            } catch (RemoteException e) {
                m_nTaskId = -1;
                e.printStackTrace();
            }
        }
    }

    /**
     * On success the callback reads the saved name, password and temp flag from LoginDao and calls
     * loginTask.
     */
    protected void registerTask() {
        if (this.mService != null) {
            Bundle params = new Bundle();
            params.putString("__obj", "user");
            params.putString("__action", "auto_reg");
            try {
                m_nTaskId = mService.startTask(params, m_nCallbackIdentifier);
            } catch (RemoteException e) {
                m_nTaskId = -1;
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the credentials held in the fields; the callback passes the outcome to loginCallback.
     */
    protected void loginTask() {
        if (this.mService != null) {
            Bundle params = new Bundle(5);
            params.putString("__obj", "user");
            params.putString("__action", "login");
            params.putString("name", sOriginalUserName);
            params.putString("password", sOriginalPassword);
            params.putBoolean("is_tmp", m_bUserIsTmp);

            try {
                m_nTaskId = mService.startTask(params, m_nCallbackIdentifier);
            } catch (Exception ex) {
                m_nTaskId = -1;
                ex.printStackTrace();
            }
        }
    }

    protected void loginCallback(boolean bSuccess) {
        // The callback has already set m_nTaskId to -1 before calling here, so the cancel step
        // runs only when this is called while an id is still held.
        if (m_nTaskId >= 0) {
            try {
                mService.cancelTask(m_nTaskId);
            } catch (Exception e) {
            }
            m_nTaskId = -1;
        }
        if (bSuccess) {
            logger.d("login success");
            // Reads the passport back from LoginDao.
            NetworkMgr.getInstance(this).updatePassport(LoginDao.getInstance(this).getPassportLocal());
            this.loadMainView();
        } else {
            // A failed sign-in closes the screen.
            finish();
        }
    }

    /**
     * Skipped silently when the service is unbound, the network is down or another job is awaited.
     */
    public void checkAdCfgTask() {
        if (this.mService != null && this.isNetworkAvailable() && m_nTaskId == -1) {
            Bundle params = new Bundle(2);
            params.putString("__obj", "sys");
            params.putString("__action", "checkadcfg");
            try {
                m_nTaskId = mService.startTask(params, m_nCallbackIdentifier);
            } catch (Exception ex) {
                m_nTaskId = -1;
                ex.printStackTrace();
            }
        }
    }

    protected void checkAdcfgCallback(Bundle param) {
        if (m_nTaskId >= 0) {
            try {
                mService.cancelTask(m_nTaskId);
            } catch (Exception e) {
            }
            m_nTaskId = -1;
        }
        // Data and fetch stamps are used only when an ad manager exists; without one the result is
        // discarded and no stamp is written.
        byte[] mData = param.getByteArray("retdata");
        if (this.m_adMgr != null) {
            LoginDao.getInstance(this).setValue("config",
                    "last_adcfg_fetch_ts",
                    "" + System.currentTimeMillis());
            VideoCfg.m_lLastAdCfgFetchTS = System.currentTimeMillis();
            this.m_adMgr.updateAdCfg(mData);
        }
    }

    /**
     * Started when a result carries BLOCK_ERROR; its own non-BLOCK_ERROR result sends the callback
     * back into checkRegister.
     */
    protected void tskNtfNetworkFailed() {
        if (this.mService != null) {
            Bundle params = new Bundle(2);
            params.putString("__obj", "sys");
            params.putString("__action", "action_sys_ntf_networkfailed");
            try {
                m_nTaskId = mService.startTask(params, m_nCallbackIdentifier);
            } catch (Exception ex) {
                m_nTaskId = -1;
                ex.printStackTrace();
            }
        }
    }

    protected void checkVersionTask() {
        // Also skipped while any job is awaited, so a login or ad-config job in flight defers this
        // check.
        if (this.mService != null && m_nTaskId == -1) {
            long curTime = System.currentTimeMillis();
            String nft = LoginDao.getInstance(this).getValue("config",
                    "last_check_version_ts");
            long lFetchTime = 0;
            if (nft != null && nft.length() > 0) {
                lFetchTime = Long.parseLong(nft);
            }
            // One day (CFG_FETCH_INTERVAL_MS) since the stored stamp. The stamp is written only in
            // checkVersionCallback, when a newer version is offered.
            if ((lFetchTime + LoginDao.Config.CFG_FETCH_INTERVAL_MS) < curTime) {
                Bundle params = new Bundle(2);
                params.putString("__obj", "sys");
                params.putString("__action", "checkversion");
                try {
                    m_nTaskId = mService.startTask(params, m_nCallbackIdentifier);
                } catch (Exception ex) {
                    m_nTaskId = -1;
                    ex.printStackTrace();
                }
            }
        }
    }

    protected void checkVersionCallback(Bundle param) {
        if (m_nTaskId >= 0) {
            try {
                mService.cancelTask(m_nTaskId);
            } catch (Exception e) {
            }
            m_nTaskId = -1;
        }
        // The installed version is compared against the one offered.
        String oVersion = Utils.getAppVersionName(this);

        final String url = param.getString("returl");
        String version = param.getString("retversion");
        String desc = param.getString("retdata");

        // Needs a non-empty url and version and an offered version strictly newer, e.g. offered
        // "2.1" against installed "2.0".
        if (url != null && url.length() > 0 && version != null && version.length() > 0
                && compareVersion(version, oVersion) > 0) {
            LoginDao.getInstance(this).setValue("config",
                    "last_check_version_ts",
                    "" + System.currentTimeMillis());

            String versionMsg = StrUtil.replaceStr(getResources().getString(R.string.versioninfo_newversion_msg), "{0}",
                    version);

            // A missing description is appended as the text "null" by string concatenation.
            versionMsg += desc;
            new AlertDialog.Builder(this)
                    .setTitle(android.R.string.ok)
                    .setMessage(versionMsg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getApplicationContext(), UpgradeActivity.class);
                            // UpgradeActivity receives the download url under the "url" extra.
                            i.putExtra("url", url);
                            BasicActivity.this.startActivity(i);
                        }
                    }).create().show();
        }
        logger.d(version + " : " + url);
    }

    /**
     * Compares dotted versions part by part, as numbers where both parts are digits, so "1.10" is
     * newer than "1.9". A missing part counts as 0.
     */
    static int compareVersion(String a, String b) {
        // split drops trailing empty parts, so "1.2." compares as "1.2".
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Example "1.10" against "1.9": part 0 ties at 1, part 1 compares 10 with 9 and returns
        // positive. "2" against "2.0.0" pads with "0" and returns 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            // BigInteger keeps long digit runs from overflowing; a part with any non-digit falls
            // back to String order, so "1.0b" is newer than "1.0a".
            int c = x.matches("\\d+") && y.matches("\\d+") ? new BigInteger(x).compareTo(new BigInteger(y))
                    : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.d("onServiceConnected");
            mService = IBkService.Stub.asInterface(service);
            try {
                // If registration throws, the identifier stays -1 and later tasks are still
                // started with it.
                m_nCallbackIdentifier = mService.registerCallback(m_callback);
            } catch (Exception ex) {
            }
            // Starts the startup chain as soon as the service can take tasks.
            checkRegister();
        }

        public void onServiceDisconnected(ComponentName className) {
            logger.d("onServiceDisconnected");
            try {
                mService.unregisterCallback(m_callback);
            } catch (Exception ex) {
            }
            // cleared even when the dead binder refuses the call above
            mService = null;
        }
    };

    /**
     * Returned by registerCallback and passed with every startTask so results reach m_callback.
     */
    int m_nCallbackIdentifier = -1;

    IBkService mService = null;

    IBkServiceCallback m_callback = new IBkServiceCallback.Stub() {
        public void callback(final Bundle param) throws RemoteException {
            String obj = param.getString("__obj");
            String act = param.getString("__action");
            // A result without taskid gets -1111, which does not equal the idle value -1, so it is
            // ignored.
            int taskId = param.getInt("taskid", -1111);
            final int errCode = param.getInt("errcode");
            logger.d("taskId:" + taskId + " obj:" + obj + " act:" + act + " error:" + errCode);
            // Results of superseded jobs, whose id was overwritten by a later startTask, are
            // dropped here.
            if (taskId == m_nTaskId) {
                // Cleared before dispatch so follow-up steps such as checkVersionTask, which
                // require -1, can start a new job.
                m_nTaskId = -1;
                if (ConstDef.BLOCK_ERROR == errCode) {
                    tskNtfNetworkFailed();
                    String errMsg = param.getString("errmsg");
                    logger.e("Error: " + errMsg + " code:" + errCode + " action:" + act);
                } else {
                    if ("user".equals(obj)) {
                        if (errCode != 0) {
                            String errMsg = param.getString("errmsg");
                            logger.e("Error: " + errMsg + " code:" + errCode + " action:" + act);
                            // no sign-in: the screen closes rather than wait for a main view
                            loginCallback(false);
                        } else {
                            if ("login".equals(act)) {
                                loginCallback(true);
                            } else if ("auto_reg".equals(act)) {
                                sOriginalUserName = LoginDao.getInstance(BasicActivity.this).getLogonName();
                                sOriginalPassword = LoginDao.getInstance(BasicActivity.this).getUserPassword();
                                m_bUserIsTmp = LoginDao.getInstance(BasicActivity.this).getUserIsTemp();
                                logger.d("User: " + sOriginalUserName + " Temp: "
                                        + m_bUserIsTmp);
                                // Registration only stores credentials; signing in needs this
                                // second job.
                                loginTask();
                            }
                        }
                    }
                    if ("sys".equals(obj)) {
                        if ("checkversion".equals(act) && errCode == 0) {
                            // Only the first returned Bundle is used.
                            Bundle[] da = (Bundle[]) param.getParcelableArray("retdataarr");
                            if (da.length > 0) {
                                BasicActivity.this.checkVersionCallback(da[0]);
                            }
                        }
                        if ("checkadcfg".equals(act) && errCode == 0) {
                            Bundle[] da = (Bundle[]) param.getParcelableArray("retdataarr");
                            if (da.length > 0) {
                                BasicActivity.this.checkAdcfgCallback(da[0]);
                            }
                        }
                        // Both results re-run checkRegister, which now sees fresh function-entry
                        // data or retries the network.
                        if ("checkfunctionentry".equals(act)
                                || "action_sys_ntf_networkfailed".equals(act)) {
                            checkRegister();
                        }
                    }
                }
            }
        }
    };

    public BroadcastReceiver MsgReceiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d(intent.getAction());
            // Acts only on the first CONNECTED broadcast after m_bConnected was cleared;
            // isNetworkAvailable also sets that flag, so a broadcast after it already saw a
            // connection is ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo mNetworkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                logger.d(mNetworkInfo.getState());
                if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (!m_bConnected) {
                        // Cancels the pending connection timeout so it cannot close the screen,
                        // then defers checkRegister to the Handler.
                        m_bhandler.removeMessages(MSG_NET_CONNECTED_FAILED);
                        m_bhandler.sendEmptyMessage(MSG_NET_CONNECTED);
                        m_bConnected = true;
                    }
                }
            }
            if ("MAIN_TAB_ACTION_REFRESH".equals(intent.getAction())) {
                refresh();
            }
        }
    };

    /**
     * Empty hook run on the MAIN_TAB_ACTION_REFRESH broadcast.
     */
    public void refresh() {
    }

    /**
     * Created as a field while the activity is built, so messages run on the main thread.
     */
    Handler m_bhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELAY_SHOW_AD:
                if (m_bAdShown && m_adMgr != null) {
                    m_adMgr.showAd();
                }
                break;
            case MSG_NET_CONNECTED:
                checkRegister();
                break;
            case MSG_NET_CONNECTED_FAILED:
                // On timeout the network may have come up without a broadcast; otherwise the
                // screen shows a toast and closes.
                if (isNetworkAvailable()) {
                    checkRegister();
                } else {
                    Toast.makeText(BasicActivity.this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
                    BasicActivity.this.finish();
                }
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        };
    };

    public boolean isPaused() {
        return m_bPaused;
    }

    protected void showTitleProgress(boolean bShow) {
        setProgressBarIndeterminateVisibility(bShow);
    }

    protected void showContentProgress(boolean bShow) {
        showContentProgress(bShow, getResources().getString(R.string.dialog_loading));
    }

    /**
     * Only one dialog exists at a time; showing again while one is up keeps the old message. The
     * cancel button drops the dialog before calling onContentProgressCanceled.
     */
    protected void showContentProgress(boolean bShow, String msg) {
        if (bShow) {
            if (null == mProgress) {
                mProgress = new ProgressDialog(BasicActivity.this);
                mProgress.setMessage(msg);
                mProgress.setIndeterminate(true);
                mProgress.setButton(getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mProgress.cancel();
                                mProgress.dismiss();
                                mProgress = null;
                                onContentProgressCanceled();
                            }
                        });
                mProgress.show();
            }
        } else {
            if (mProgress != null) {
                mProgress.hide();
                mProgress.dismiss();
                mProgress = null;
            }
        }
    }

    /**
     * Empty hook run after the user cancels the content progress dialog.
     */
    protected void onContentProgressCanceled() {

    }

    /**
     * Inflates the ad_import stub at most once; after inflation the stub is gone from the layout,
     * so m_adMgr is the only handle. The ad appears 2000 ms later through MSG_DELAY_SHOW_AD.
     */
    protected void showAd() {
        if (this.hasAd && this.isNetworkAvailable()) {
            if (this.m_adMgr == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.ad_import);
                if (stub != null) {
                    LinearLayout ll = (LinearLayout) stub.inflate();
                    this.m_adMgr = new AdMgr(this, ll);
                }
            }
            if (this.m_adMgr == null) {
                logger.e("No R.id.ad_import in layout");
            } else {
                m_bAdShown = true;
                // Each call queues another delayed message; earlier ones are not removed.
                m_bhandler.sendEmptyMessageDelayed(MSG_DELAY_SHOW_AD, 2000);
            }
        }
    }

    /**
     * Opens the data connection on a new thread rather than the main thread, then arms the failure
     * timeout.
     */
    protected void openConnection() {
        logger.d("openConnection");
        new Thread() {

            @Override
            public void run() {
                DataConnectionMgr.getInstance(BasicActivity.this).openDataConnection();
                // Reset so the next CONNECTED broadcast is acted on. The 30 s timeout finishes the
                // activity unless that broadcast cancels it first.
                m_bConnected = false;
                m_bhandler.sendEmptyMessageDelayed(MSG_NET_CONNECTED_FAILED,
                        OpenDataConnectionIfc.OPEN_DATA_CONNECTION_TIMEOUT_MS);
            }
        }.start();
    }

    /**
     * Besides answering, this overwrites m_bConnected, which decides whether MsgReceiver reacts to
     * the next CONNECTED broadcast.
     */
    protected boolean isNetworkAvailable() {
        boolean bRet = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            m_bConnected = true;
            bRet = true;
        } else {
            if (networkInfo != null) {
                logger.d(":" + networkInfo.getExtraInfo());
            } else {
                logger.d("null");
            }
            m_bConnected = false;
            bRet = false;
        }
        return bRet;
    }

    /**
     * Clearing m_bAdShown also voids any delayed show message still queued.
     */
    protected void hideAd() {
        if (m_adMgr != null) {
            m_bAdShown = false;
            m_adMgr.hideAd();
        }
    }
}
