/*
 * Keeps one shared handle on a data-connection opener, created for the SDK version and device
 * type, and tracks whether this code has asked it to open a connection. openDataConnection and
 * closeDataConnection act only when the m_bNetworkConnected flag changes, so repeated calls do
 * nothing, and reOpenDataConnection closes then opens at most once per 30 seconds. The flag
 * records what was requested, not a confirmed link, since the callback's end events leave it
 * unchanged.
 */
package com.garnovex.video.network;

import android.content.Context;

import com.garnovex.common.network.OpenDataConnectionIfc;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.Utils;

public class DataConnectionMgr {
    final static Logger logger = new Logger();
    /**
     * 30 * 1000 = 30,000 ms between reopen attempts.
     */
    final static int REOPEN_DATA_CONNECTION_MIN_INTERVAL_MS = 30 * 1000;
    public static final String DEFAULT_APN_NAME = "internet";
    OpenDataConnectionIfc m_openDC;
    /**
     * Starting at -1 makes the first reOpenDataConnection call always pass the interval check.
     */
    long m_nLastReOpenTS = -1;
    boolean m_bNetworkConnected = false;
    public String m_strAPName = DEFAULT_APN_NAME;

    private static DataConnectionMgr _instance = null;
    public static DataConnectionMgr getInstance(Context ctx) {
        if (null == _instance) {
            _instance = new DataConnectionMgr(ctx);
        }
        return _instance;
    }
    
    private DataConnectionMgr(Context ctx) {
        // Field initializers have already run, so the callback and the default APN name are set
        // when passed here.
        m_openDC = OpenDataConnectionIfc.create(ctx, Utils.getSDKVersion(), Utils.isOPhone(), m_openDCCallback, m_strAPName);
    }

    /**
     * Closes the connection first if it was opened, then shuts down the opener.
     */
    public void kill() {
        closeDataConnection();
        m_openDC.kill();
    }

    public boolean isNetworkConnected() {
        return m_bNetworkConnected;
    }

    OpenDataConnectionIfc.Callback m_openDCCallback = new OpenDataConnectionIfc.Callback() {
        public void openDataConnectionBegin() { }

        public void openDataConnectionEnd(int errCode, String errMsg) {
        }

        public void closeDataConnectionBegin() {
            super.closeDataConnectionBegin();
        }

        public void closeDataConnectionEnd(int errCode, String errMsg) {
            super.closeDataConnectionEnd(errCode, errMsg);
        }

        // Forwards to notifyNetowrkProxyChanged, which does nothing in this class.
        public void proxyChanged(boolean hasProxy, String host, int port) {
            notifyNetowrkProxyChanged(hasProxy, host, port);
        }
    };

    public void notifyNetowrkProxyChanged(boolean hasProxy, String host, int port) {
    }

    public synchronized void reOpenDataConnection() {
        if (System.currentTimeMillis() - m_nLastReOpenTS >= REOPEN_DATA_CONNECTION_MIN_INTERVAL_MS) {
            m_nLastReOpenTS = System.currentTimeMillis();
            closeDataConnection();
            openDataConnection();
        }
    }
	
    public synchronized void openDataConnection() {
        if (!m_bNetworkConnected) {
            // The flag is set before asking the opener, while closeDataConnection clears it only
            // after the close call.
            m_bNetworkConnected = true;
            m_openDC.openDataConnection();
        }
    }

    public synchronized void closeDataConnection() {
        if (m_bNetworkConnected) {
            m_openDC.closeDataConnection();
            m_bNetworkConnected = false;
        }
    }
    
}
