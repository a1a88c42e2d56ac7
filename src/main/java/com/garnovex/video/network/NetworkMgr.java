/*
 * Sends HTTP GET and POST requests through Apache HttpClient and keeps the cookie and proxy state
 * that those requests share. A call to requestURL opens the data connection first and then reaches
 * doRequestURLSingle. That method either reuses a lazily built shared client or builds a one-off
 * client, and merges default and caller headers with the cached cookie string. It then adjusts the
 * URL host, can add the passport parameter, and passes each response to an AbstractHttpHandler,
 * with up to three attempts. The client's own cookie handling and redirect following are switched
 * off, so m_strCookieStr, rebuilt by handleResponseCookie and clearAllCookies, is the only cookie
 * source.
 */
package com.garnovex.video.network;

import android.content.Context;

import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.common.utils.Utils;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.utils.VideoCfg;

import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class NetworkMgr {
    static final Logger logger = new Logger();

    /**
     * Created by the first getInstance call; the Context given to later calls is ignored.
     */
    private static NetworkMgr _instance = null;
    /**
     * Cookies whose Set-Cookie text had no "expires" attribute, keyed by cookie name.
     */
    protected Map<String, String> mTmpCookies = new HashMap<String, String>();
    /**
     * Cookies whose Set-Cookie text mentioned "expires"; after clearAllCookies it also holds the
     * passport entry, which handleResponseCookie never overwrites.
     */
    protected Map<String, String> mPermCookies = new HashMap<String, String>();
    DefaultHttpClient mHttpClient = null;
    Context mContext = null;
    /**
     * Read and written only while holding m_lockProxy; null means requests go direct.
     */
    HttpHost mProxy;
    /**
     * Reloaded from LoginDao on every request that appends the passport, so a value set by
     * updatePassport lasts only until then.
     */
    String m_strPassport = "";
    /**
     * Cached Cookie header value, sent as is on every request and rebuilt only when the cookie
     * maps change.
     */
    String m_strCookieStr = "";
    /**
     * Zero-length array used only as a monitor for mProxy.
     */
    byte[] m_lockProxy = new byte[0];

    private NetworkMgr(Context ctx) {
        mContext = ctx;
        // Seeds the passport cookie and the cookie string before any request; no client exists
        // yet, so the cookie-store step is skipped.
        clearAllCookies();
    }

    public static NetworkMgr getInstance(Context ctx) {
        if (null == _instance) {
            _instance = new NetworkMgr(ctx);
        }

        return _instance;
    }

    /**
     * Shuts down the shared client's connection manager and drops the reference, so the next
     * shared-client request builds a fresh client; shutdown errors are ignored.
     */
    public void kill() {
        if (mHttpClient != null) {
            try {
                ClientConnectionManager ccm = mHttpClient.getConnectionManager();
                if (ccm != null) {
                    ccm.shutdown();
                }
            } catch (Exception ex) {
            }

            mHttpClient = null;
        }
    }

    /**
     * Same as the full overload with the passport parameter appended.
     */
    public void requestURL(String method, String sUrl, Map<String, String> headers, byte[] body, AbstractHttpHandler handler, String flowStatTag) throws Exception {
        requestURL(method, sUrl, headers, body, handler, true, flowStatTag);
    }

    /**
     * Makes sure a data connection is open before the request is sent.
     */
    public void requestURL(String method, String sUrl, Map<String, String> headers, byte[] body, AbstractHttpHandler handler, boolean bAppendPassport, String flowStatTag) throws Exception {
        DataConnectionMgr.getInstance(mContext).openDataConnection();
        doRequestURL(method, sUrl, headers, body, handler, bAppendPassport, flowStatTag);
    }

    /**
     * Skips opening the data connection and always uses the shared client.
     */
    public void doRequestURL(String method, String sUrl, Map<String, String> headers, byte[] body, AbstractHttpHandler handler, boolean bAppendPassport, String flowStatTag) throws Exception {
        doRequestURLSingle(method, sUrl, headers, body, handler, bAppendPassport, flowStatTag, false);
    }

    /**
     * When bSClient is true, a separate client with the same settings is built for this call only,
     * and shut down when the call ends. Otherwise the shared client is created on first use and
     * reused; it is shared between threads, so its connection manager is thread-safe.
     */
    public void doRequestURLSingle(String method, String sUrl, Map<String, String> headers, byte[] body, AbstractHttpHandler handler, boolean bAppendPassport, String flowStatTag, boolean bSClient) throws Exception {
        DefaultHttpClient hClient;

        if (bSClient) {
            HttpParams hp = new BasicHttpParams();
            // A timeout of 0 waits without limit for a connection; socket and connect timeouts are
            // 50000 ms (50 s) and the buffer is 50 * 1024 = 51200 bytes.
            ConnManagerParams.setTimeout(hp, 0);
            HttpConnectionParams.setSoTimeout(hp, 50000);
            HttpConnectionParams.setConnectionTimeout(hp, 50000);
            HttpConnectionParams.setSocketBufferSize(hp, 50 * 1024);
            SchemeRegistry scr = new SchemeRegistry();
            scr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            scr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // A single-connection manager is enough because this client serves exactly one call.
            ClientConnectionManager ccm = new SingleClientConnManager(hp, scr);
            hClient = new DefaultHttpClient(ccm, hp);

            // Without the cookie interceptors the client neither adds nor records cookies; the
            // Cookie header comes only from m_strCookieStr.
            hClient.removeRequestInterceptorByClass(RequestAddCookies.class);
            hClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
            // Redirects are never followed; a 3xx response is passed to the handler unchanged.
            hClient.setRedirectHandler(new RedirectHandler() {
                @Override
                public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                    return null;
                }

                @Override
                public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
                    return false;
                }
            });

        } else synchronized (this) {
            // Holding the lock on this keeps two threads from each building a shared client.
            if (mHttpClient == null) {
                HttpParams hp = new BasicHttpParams();
                ConnManagerParams.setTimeout(hp, 0);
                HttpConnectionParams.setSoTimeout(hp, 50000);
                HttpConnectionParams.setConnectionTimeout(hp, 50000);
                HttpConnectionParams.setSocketBufferSize(hp, 50 * 1024);
                SchemeRegistry scr = new SchemeRegistry();
                scr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                scr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(hp, scr);
                mHttpClient = new DefaultHttpClient(ccm, hp);

                mHttpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
                mHttpClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
                mHttpClient.setRedirectHandler(new RedirectHandler() {
                    @Override
                    public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                        return null;
                    }

                    @Override
                    public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
                        return false;
                    }
                });
            }
            hClient = mHttpClient;
        }

        HttpUriRequest hr;
        Map<String, String> hdrs = new HashMap<String, String>();
        hdrs.put("Cookie", m_strCookieStr);
        hdrs.put("Accept-Encoding", "gzip");
        hdrs.put("Accept", "*/*");
        // Screen size as width x height, for example "720x1280".
        hdrs.put("X-Device-Res", String.valueOf(Utils.getScreenWidth(mContext, true)) + "x" + String.valueOf(Utils.getScreenHeight(mContext, true)));
        hdrs.put("X-Device-DensityFactor", Float.toString(Utils.getScreenDensity(mContext)));
        hdrs.put("X-Bqs-Market", VideoCfg.m_strChannel);
        hdrs.put("X-Borqs-Client", VideoCfg.m_strHdrClientType);
        if (headers != null) {
            hdrs.putAll(headers);
        }
        String url = StrUtil.fixUrlHost(sUrl, VideoCfg.m_strServerHost);

        // When no passport is stored locally a fixed value is sent instead, so the parameter is
        // present whenever appending is requested.
        if (bAppendPassport) {
            m_strPassport = LoginDao.getInstance(mContext).getPassportLocal();
            if ((m_strPassport != null) && (m_strPassport.length() > 0)) {
                url = StrUtil.setUrlParam(url, "borqsPassport", m_strPassport);
            } else {
                url = StrUtil.setUrlParam(url, "borqsPassport", "abc");
            }
        }

        // Compared case-insensitively; any other method, including null or "PUT", becomes a POST.
        if ("get".equalsIgnoreCase(method)) {
            hr = new HttpGet(url);
        } else {
            HttpPost hp = new HttpPost(url);
            // A null or empty body gives a POST with no entity.
            if (body != null && body.length > 0) {
                // repeatable, so a retry below sends the whole body again
                hp.setEntity(new ByteArrayEntity(body));
            }
            hr = hp;
        }

        // Headers with an empty name or value are not sent, so an empty cookie string adds no
        // Cookie header.
        for (String name : hdrs.keySet()) {
            if (name == null || name.length() <= 0) {
                continue;
            }
            String value = hdrs.get(name);
            if (value == null || value.length() <= 0) {
                continue;
            }
            hr.setHeader(name, value);
        }

        boolean bIsBorqsHost = false;
        String lwUrl = url.toLowerCase();
        if (lwUrl.startsWith("http://" + VideoCfg.m_strServerHost) || lwUrl.startsWith("https://" + VideoCfg.m_strServerHost) || lwUrl.startsWith("/")) {
            bIsBorqsHost = true;
        }

        handler.setFlowStatTag(flowStatTag);
        // The handler gets the caller's own headers rather than the merged map, and the URL after
        // host fixing and passport insertion.
        handler.setCachedRequestParam(method, url, headers, body, bAppendPassport, bIsBorqsHost);

        // the passport must not end up in the logs
        String logUrl = StrUtil.setUrlParam(url, "borqsPassport", "***");

        try {
            // The proxy is applied on every call from the current mProxy, so a setProxy change
            // takes effect on the next request.
            HttpParams hcp = hClient.getParams();
            if (hcp != null) {
                synchronized (m_lockProxy) {
                    ConnRouteParams.setDefaultProxy(hcp, mProxy);
                }
            }

            // up to three attempts; the last failure is reported to the handler
            for (int i = 0; i < 3; i++) {
                // A true result from handleResponse ends the loop; false leads to a pause and
                // another attempt, and three false results end the loop without calling
                // handler.error.
                try {
                    HttpResponse rsp = hClient.execute(hr);
                    if (handler.handleResponse(rsp, hr)) {
                        break;
                    }
                } catch (SocketException se) {
                    // Socket errors reopen the data connection before the next attempt; on the
                    // third attempt the error is rethrown to the outer catch.
                    logger.e("SocketException: " + se);
                    if (i + 1 < 3) {
                        DataConnectionMgr.getInstance(mContext).reOpenDataConnection();
                    } else {
                        throw se;
                    }
                } catch (Exception ex) {
                    // Other exceptions are retried without reopening the connection, and the third
                    // one is rethrown.
                    logger.e("Exception: " + ex);
                    logger.e("request. url:" + logUrl + ", method: " + method + ", headers: " + headers + ", body: " + body + ", mProxy: " + mProxy + ", hr: " + hr.getMethod());
                    if (i + 1 >= 3) {
                        throw ex;
                    }
                }

                try {
                    // A 500 ms pause follows every attempt that does not break, including the last
                    // one.
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {
            // Failures reach the caller only through the handler, as NETWORK_FAILED with the
            // message and class name, for example "Read timed out
            // java.net.SocketTimeoutException".
            handler.error(ConstDef.NETWORK_FAILED, ex.getMessage() + " " + ex.getClass().getName());
            logger.e("Exception: " + ex);
            ex.printStackTrace();
            logger.e("request. url:" + logUrl + ", method: " + method + ", headers: " + headers + ", body: " + body + ", mProxy: " + mProxy + ", hr: " + hr.getMethod());
        } finally {
            if (bSClient) {
                // Runs on success or failure, so a one-off client's connection never outlives its
                // call; the shared client stays open.
                hClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Each entry is read as name=value taken before the first ";". For example, "sid=42; Path=/"
     * stores sid=42 among the temporary cookies, while "uid=7; Expires=..." goes to the permanent
     * ones. The "expires" test looks at the whole lowercased string, and an entry with an empty
     * name or value is ignored, as is "=x", whose "=" sits at index 0.
     */
    public void handleResponseCookie(ArrayList<String> cookies) {
        if (cookies == null || cookies.size() < 1) {
            return;
        }

        boolean bUpdated = false;
        for (String ck : cookies) {
            if (ck == null || ck.length() < 1) {
                continue;
            }
            String name = "";
            String value = "";
            int idxComma = ck.indexOf(";");
            String s = ck;
            if (idxComma >= 0) {
                s = ck.substring(0, idxComma);
            }

            int idxEqual = s.indexOf("=");
            if (idxEqual > 0) {
                name = s.substring(0, idxEqual).trim();
                value = s.substring(idxEqual + 1).trim();
            }

            // The passport cookie is never taken from a response, so the locally seeded value
            // stays.
            if ("borqsPassport".equals(name)) {
                continue;
            }

            String lowerCk = ck.toLowerCase();
            if ((name.length() > 0) && (value.length() > 0)) {
                if (lowerCk.indexOf("expires") >= 0) {
                    String oldV = mPermCookies.get(name);
                    // An unchanged value leaves bUpdated false, so the cookie string is not
                    // rebuilt needlessly.
                    if ((oldV != null) && (oldV.equals(value))) {
                        continue;
                    }
                    mPermCookies.put(name, value);
                    bUpdated = true;
                } else {
                    String oldV = mTmpCookies.get(name);
                    if ((oldV != null) && (oldV.equals(value))) {
                        continue;
                    }
                    mTmpCookies.put(name, value);
                    bUpdated = true;
                }
            }
        }

        // A name can be in both maps at once, and then it is sent twice.
        if (bUpdated) {
            m_strCookieStr = getCookieStr();
        }
    }

    /**
     * Joins entries as "k=v" with "; " and skips null or empty keys and values; order follows
     * HashMap iteration, so {a=1, b=2} can give "a=1; b=2" or "b=2; a=1".
     */
    protected String encodeCookie(Map<String, String> cookies) {
        String ret = "";
        if ((cookies != null) && (cookies.size() > 0)) {
            Set<String> keys = cookies.keySet();
            for (String k : keys) {
                String v = cookies.get(k);
                if ((v == null) || (k == null) || (v.length() == 0) || (k.length() == 0)) {
                    continue;
                }
                if (ret.length() > 0) {
                    ret += "; ";
                }
                ret += k + "=" + v;
            }
        }
        return ret;
    }

    /**
     * Permanent cookies come first and temporary ones after, with "; " only when both parts are
     * non-empty.
     */
    protected String getCookieStr() {
        String ret = "";
        String permCookie = getPermCookies();
        if (permCookie != null) {
            ret += permCookie;
        }

        String tmpCookie = getTmpCookies();
        if (tmpCookie != null && tmpCookie.length() > 0) {
            if (ret.length() > 0) {
                ret += "; ";
            }
            ret += tmpCookie;
        }

        return ret;
    }

    /**
     * Also clears every cookie, leaving only the passport entry.
     */
    public void updatePassport(String newPassport) {
        m_strPassport = newPassport;
        clearAllCookies();
    }

    public String getPassport() {
        return m_strPassport;
    }

    public String getPermCookies() {
        return encodeCookie(mPermCookies);
    }

    /**
     * Returns null when no permanent cookie has that name.
     */
    public String getPermCookie(String name) {
        return mPermCookies.get(name);
    }

    public String getTmpCookies() {
        return encodeCookie(mTmpCookies);
    }

    /**
     * After clearing, the permanent map holds only the borqsPassport placeholder, and m_strCookieStr
     * is rebuilt from it, so no cleared cookie is sent again.
     */
    public void clearAllCookies() {
        mPermCookies.clear();
        mTmpCookies.clear();
        mPermCookies.put("borqsPassport", "abc");
        m_strCookieStr = getCookieStr();

        // Only the shared client's store is cleared; a one-off client exists for a single call.
        if (mHttpClient != null) {
            CookieStore cs = mHttpClient.getCookieStore();
            if (cs != null) {
                cs.clear();
            }
        }
    }

    /**
     * host and port are used only when bHasProxy is true, and the proxy always uses the "http"
     * scheme.
     */
    public void setProxy(boolean bHasProxy, String host, int port) {
        synchronized (m_lockProxy) {
            if (bHasProxy) {
                mProxy = new HttpHost(host, port, "http");
            } else {
                mProxy = null;
            }
        }
    }

    /**
     * Closes expired connections and those idle for more than 60 seconds in the shared pool; does
     * nothing before the shared client is built.
     */
    public void cleanupConnection() {
        if (mHttpClient != null) {
            ClientConnectionManager ccm = mHttpClient.getConnectionManager();
            if (ccm != null) {
                try {
                    ccm.closeExpiredConnections();
                    ccm.closeIdleConnections(60, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    logger.e("Exception clean up connection: " + ex);
                }
            }
        }
    }
}
