/*
 * Base for HTTP response handlers: handleResponse takes a response, buffers its body, and may
 * follow a redirect or resend a WAP-looking page by issuing a new request through NetworkMgr with
 * the details cached by setCachedRequestParam. It runs clearState, parseResponse, cookie
 * forwarding, the WAP check and the redirect check in that order, and only when neither check
 * starts a new request is the buffered body copied into mData and notifyFinish called.
 * notifyFinish reports the URL's success or failure to HostBlockMgr, which may turn the result
 * into a block error, then calls the subclass's onFinish. Status, headers, error and data are
 * per-response and reset by clearState, while the redirect and WAP counters span a chain of
 * requests.
 */
package com.garnovex.video.network;

import android.content.Context;

import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.FlowStatInputStream;
import com.garnovex.common.utils.Logger;
import com.garnovex.video.service.HostBlockMgr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class AbstractHttpHandler {
    protected final static Logger logger = new Logger();
    protected Context mContext = null;

    /**
     * Collects the body across onDataRecved calls; handleResponse copies it into mData and then
     * replaces it with a fresh stream.
     */
    ByteArrayOutputStream mDataOS = new ByteArrayOutputStream(1024);
    /**
     * Up to 10 redirects are followed in a row. The 11th redirect response is delivered as the
     * final result, and the count starts again for the next request.
     */
    private static final int MAX_REDIRECT = 10;
    /**
     * Up to 2 WAP retries follow in a row; the third WAP-looking response ends with
     * SERVER_RETURN_ILLFORM.
     */
    private static final int MAX_WAP_CNT = 2;
    private int nRedirectCount = 0;
    private int nWapCnt = 0;
    protected boolean m_bFilterWap = true;

    /**
     * Copy of the request given to setCachedRequestParam, reused to resend it for a WAP retry or
     * to build a redirect request.
     */
    protected Map<String, String> mCachedHeader = new HashMap<String, String>();
    protected String mCachedMethod = "GET";
    protected String mCachedUrl = "";
    protected byte[] mCachedBody = null;
    protected boolean mCachedAppendPassport = false;
    protected boolean mCachedIsBorqsHost = false;

    protected Header[] mHeaders = null;
    /**
     * Stays -1 when no status line was parsed; notifyFinish then treats it as below 400.
     */
    protected int nStatusCode = -1;
    protected int nErrorCode = 0;
    protected String sErrorMsg = null;
    protected byte[] mData = null;
    protected boolean m_bIsGZiped = false;
    protected String m_strFlowStatTag = null;

    public AbstractHttpHandler(Context ctx) {
        mContext = ctx;
        logger.d("AbstractHttpHandler: " + mContext);
    }

    /**
     * Success means no error code and a status below 400; any other outcome except status 401
     * counts as a host failure, and if HostBlockMgr answers true the error becomes BLOCK_ERROR. A
     * 401 is reported to neither. For example status 500 with no error and status 200 with
     * APP_ERROR both go to notifyNetowrkFailed.
     */
    private void notifyFinish() throws Exception {
        logger.d("notifyFinish: " + mContext);
        if(nErrorCode == 0 && nStatusCode < 400) {
            HostBlockMgr.notifyNetworkSuccess(mContext, getUrl());
        } else if(nStatusCode != 401){
            if(HostBlockMgr.notifyNetowrkFailed(mContext, getUrl())) {
                nErrorCode = ConstDef.BLOCK_ERROR;
                sErrorMsg = "Error: host blocked";
            }
        }
        onFinish();
    }

    protected void onStart() {
    }

    /**
     * Appends the chunk to mDataOS and always returns true; an override returning false makes
     * parseResponse stop reading and record APP_ERROR.
     */
    protected boolean onDataRecved(byte[] data, int len) {
        logger.d("recv data ok");
        mDataOS.write(data, 0, len);
        return true;
    }

    protected abstract void onFinish() throws Exception;

    /**
     * Leaves the cached request, the redirect and WAP counters and the flow-stat tag untouched so
     * they carry over to a re-request.
     */
    protected void clearState() {
        if (null != mDataOS) {
            mDataOS = null;
        }
        mDataOS = new ByteArrayOutputStream();
        mHeaders = null;
        nStatusCode = -1;
        nErrorCode = 0;
        sErrorMsg = null;
        mData = null;
        m_bIsGZiped = false;
    }

    /**
     * A null buffer or negative length is ignored and reported as accepted, so reading continues.
     */
    public boolean data(byte[] data, int len) {
        if (null == data || len < 0) {
            return true;
        }
        return onDataRecved(data, len);
    }

    /**
     * Reads the whole entity in 1024-byte chunks through FlowStatInputStream, adding
     * GZIPInputStream when Content-Encoding contains gzip so data() receives decompressed bytes;
     * the do-while(false) lets a missing entity break straight to cleanup. Once a response is
     * present the request is aborted and the stream closed on every path, and read exceptions are
     * logged and rethrown. Returns false for a null response, otherwise true only when no error
     * was recorded.
     */
    protected boolean parseResponse(HttpResponse response, HttpUriRequest request) throws Exception {
        if (null == response) {
            return false;
        }
        StatusLine sl = response.getStatusLine();
        if (null != sl) {
            nStatusCode = sl.getStatusCode();
        }
        mHeaders = response.getAllHeaders();
        // Called after the status and headers are stored and before any body bytes arrive.
        onStart();
        InputStream is = null;
        try {
            do {
                HttpEntity he = response.getEntity();
                if (null == he) {
                    break;
                }
                is = new FlowStatInputStream(he.getContent());
                Header henc = he.getContentEncoding();
                if (null != henc && henc.getValue().indexOf("gzip") >= 0) {
                    is = new GZIPInputStream(is);
                    m_bIsGZiped = true;
                }

                if (null == is) {
                    break;
                }

                byte[] dat = new byte[1024];
                int readBytes = is.read(dat);
                while (-1 != readBytes) {
                    if (!data(dat, readBytes)) {
                        error(ConstDef.APP_ERROR, "write data failed");
                        break;
                    }
                    readBytes = is.read(dat);
                }
            } while (false);
        } catch (Exception e) {
            logger.e("Error parse input stream: " + e);
            throw e;
        } finally {
            request.abort();
            try {
                if (null != is) {
                    is.close();
                    is = null;
                }
            } catch (Exception e) {
            }
        }
        return nErrorCode == 0;
    }

    /**
     * Always returns true. When parseResponse returns false, cookies are not forwarded and nothing
     * more runs here: a read error has already finished the handler through error(), but a null
     * response finishes nothing.
     */
    public boolean handleResponse(HttpResponse response, HttpUriRequest request) throws Exception {
        clearState();
        if (parseResponse(response, request)) {
            ArrayList<String> cookies = getMultiHeader("set-cookie");
            NetworkMgr.getInstance(mContext).handleResponseCookie(cookies);
            if (m_bFilterWap) {
                if (handleWap()) {
                    return true;
                }
            }

            if (handleRedirect()) {
                return true;
            } else {
                // The body is copied out before notifyFinish so onFinish can read mData, and a new
                // buffer is left ready for a later response.
                mData = mDataOS.toByteArray();
                mDataOS.close();
                mDataOS = null;
                mDataOS = new ByteArrayOutputStream();
                notifyFinish();
            }
        }
        return true;
    }

    /**
     * Any status other than 301, 302, 303 or 307 resets the chain count. A redirect with a
     * non-empty Location clears state and requests that location, sending the passport only when
     * it resolves to the cached URL's host. A redirect without a usable Location, or past the
     * limit, returns false and is delivered as the final response.
     */
    protected boolean handleRedirect() throws Exception {
        if (301 != nStatusCode
                && 302 != nStatusCode
                && 303 != nStatusCode
                && 307 != nStatusCode) {
            nRedirectCount = 0;
            return false;
        }
        ++nRedirectCount;
        if (nRedirectCount > MAX_REDIRECT) {
            nRedirectCount = 0;
            return false;
        }
        if (null != mHeaders) {
            String location = getSingleHeader("location");
            logger.i("Redirect: " + nStatusCode + " - " + location);
            if (null != location && location.length() > 0) {
                // A 303 is answered with a GET without the body, whatever the method was.
                boolean bSeeOther = 303 == nStatusCode;
                clearState();
                boolean bAppendPassport = mCachedAppendPassport && isSameHost(location);
                NetworkMgr.getInstance(mContext).requestURL(bSeeOther ? "GET" : mCachedMethod, location, mCachedHeader,
                        bSeeOther ? null : mCachedBody, this, bAppendPassport, m_strFlowStatTag);
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves location against the cached URL so a relative path like /next keeps the base host;
     * the comparison ignores case, and a malformed URL or a base without a host gives false.
     */
    private boolean isSameHost(String location) {
        try {
            URI base = new URI(mCachedUrl);
            URI target = base.resolve(location);
            String baseHost = base.getHost();
            return null != baseHost && baseHost.equalsIgnoreCase(target.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A response whose X-Powered-By matches the expected value is accepted and resets the count.
     * Otherwise a Content-Type containing wap, or any response when mCachedIsBorqsHost is set, has
     * the cached request resent unchanged, and true tells handleResponse that a new request or an
     * error has taken over. With no headers or an empty cached URL it falls through, resets the
     * count and lets the response finish.
     */
    protected boolean handleWap() throws Exception {
        if (null != mHeaders) {
            String contentType = getSingleHeader("Content-Type");
            String xPowerBy = getSingleHeader("X-Powered-By");
            if (null != xPowerBy && xPowerBy.equalsIgnoreCase("Borqs")) {
                nWapCnt = 0;
                return false;
            }
            if ((null != contentType && -1 != contentType.indexOf("wap"))
                    || mCachedIsBorqsHost) {
                ++nWapCnt;
                if (nWapCnt > MAX_WAP_CNT) {
                    error(ConstDef.SERVER_RETURN_ILLFORM, "Content not from borqs");
                    return true;
                }
                if (null != mCachedUrl && mCachedUrl.length() > 0) {
                    clearState();
                    NetworkMgr.getInstance(mContext).requestURL(mCachedMethod, mCachedUrl, mCachedHeader, mCachedBody, this, mCachedAppendPassport, m_strFlowStatTag);
                    return true;
                }
            }
        }
        nWapCnt = 0;
        return false;
    }

    /**
     * Records the code and message and finishes at once, so HostBlockMgr counts it as a failure
     * unless the status is 401.
     */
    public void error(int id, String description) throws Exception {
        nErrorCode = id;
        sErrorMsg = description;
        notifyFinish();
    }

    /**
     * Case-insensitive match; returns the first matching header's value, or null when none
     * matches.
     */
    public String getSingleHeader(String name) {
        if (null == mHeaders || null == name || name.length() < 1) {
            return null;
        }
        for (Header h : mHeaders) {
            if (null != h) {
                if (name.equalsIgnoreCase(h.getName())) {
                    return h.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns every matching value in header order, and an empty list rather than null when there
     * are none.
     */
    public ArrayList<String> getMultiHeader(String name) {
        ArrayList<String> ret = new ArrayList<String>();
        if (null == mHeaders || null == name || name.length() < 1) {
            return ret;
        }
        for (Header h : mHeaders) {
            if (null != h) {
                if (name.equalsIgnoreCase(h.getName())) {
                    ret.add(h.getValue());
                }
            }
        }
        return ret;
    }

    public Header[] getHeaders() {
        return mHeaders;
    }

    /**
     * WAP retries, redirects, the same-host check and getUrl all read these values; the header map
     * and body are stored as given, not copied.
     */
    public void setCachedRequestParam(String method, String url, Map<String, String> header, byte[] body, boolean bAppendPassport, boolean bIsBorqsHost) {
        mCachedMethod = method;
        mCachedUrl = url;
        mCachedHeader = header;
        mCachedBody = body;
        mCachedAppendPassport = bAppendPassport;
        mCachedIsBorqsHost = bIsBorqsHost;
    }

    public int getStatusCode() {
        return nStatusCode;
    }

    public int getErrCode() {
        return nErrorCode;
    }

    public String getErrMsg() {
        return sErrorMsg;
    }

    public void setFilterWap(boolean bFilter) {
        m_bFilterWap = bFilter;
    }

    public void setFlowStatTag(String tag) {
        m_strFlowStatTag = tag;
    }

    public boolean isGZiped() {
        return m_bIsGZiped;
    }

    public String getUrl() {
        return mCachedUrl;
    }
}
