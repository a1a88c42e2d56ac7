package com.garnovex.video.service;

import android.content.Context;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.AuthString;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.RFC2617;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class LoginTask extends AbstractTask {
	String sUrl = "";

	String sLogonName = "";
	String sPassword = "";

	String sStatus = "";
	String sPassport = "";
	String sUserName = "";
	String sNickName = "";
	String sEmail = "";
	String sPhone = "";
	String sUserId = "";
	String sGlobalUserId = "";
	String sThirdUserId = "";
	boolean m_bUserIsTmp = false;
	boolean m_bHasSendAuth = false;
	String m_strOldPassport = "";
	public LoginTask(Context ctx, TaskCallbackIfc callback, String userName, String password, boolean bUserIsTmp) {
		super(ctx, callback);
		this.sLogonName = userName;
		this.sPassword = password;
		this.m_bUserIsTmp = bUserIsTmp;
	}
	
	@Override
	public void cleanUp() throws Exception {
		if(this.getErrorCode()!=0) {
			NetworkMgr.getInstance(mContext).updatePassport(m_strOldPassport);
		}
		super.cleanUp();
	}

	@Override
	public void doExecute() throws Exception {
		sUrl = VideoCfg.getFunctionEntry("logon", "/mservices/phone/secure/logon.action");
		
		m_strOldPassport = NetworkMgr.getInstance(mContext).getPassport();
		NetworkMgr.getInstance(mContext).updatePassport("");
		NetworkMgr.getInstance(mContext).requestURL("GET", sUrl, null, null, mHandler, getFlowStatTag());
	}

	AbstractHttpHandler mHandler = new AbstractHttpHandler(mContext) {
		/**
		 * 下载后处理
		 */
		@Override
		protected void onFinish() {
			if(isCanceled()) {
				NetworkMgr.getInstance(mContext).updatePassport(m_strOldPassport);
			}
			else if(nErrorCode!=0) {
				setError(nErrorCode, sErrorMsg);
			}
			else {
				// 401授权
				if(401 == this.nStatusCode) {
					if (m_bHasSendAuth)
					{
						setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_auth_failed));
						return;
					}
					else
						m_bHasSendAuth = true;
					
					AuthString hah = AuthString.parseAuthHeader(getSingleHeader("www-authenticate"));
					if(hah==null) {
						setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
						return;
					}
					
					NameValuePair nvp = null;
					
					final int scheme = hah.getScheme();
					if(scheme == AuthString.BASIC) {// base64授权
						boolean isProxy = false;
						nvp = RFC2617.setupBasicAuthResponse(isProxy,
								sLogonName, sPassword);
					}
					else if(scheme == AuthString.DIGEST) {// rfc2617授权
						boolean isProxy = false;
						String realm = hah.getRealm();
						String nonce = hah.getNonce();
						String qop = null;// 关于此值的含义参见rfc2617 $3.2.1
						String algorithm = null;// 关于此值的含义参见rfc2617 $3.2.1
						String opaque = hah.getOpaque();
						
						clearState();
						nvp = RFC2617.setupDigestAuthResponse(isProxy, 
								mCachedMethod, mCachedUrl,
								sLogonName, sPassword, realm, nonce, qop, algorithm, opaque);
					}
					
					if(nvp!=null) {
						clearState();
						if(mCachedHeader==null) {
							mCachedHeader = new HashMap<String, String>();
						}
						mCachedHeader.put(nvp.getName(), nvp.getValue());
						try {
							NetworkMgr.getInstance(mContext).requestURL(mCachedMethod, mCachedUrl, mCachedHeader, mCachedBody, this, getFlowStatTag());
						} catch (Exception ex) {
							setError(ConstDef.LOCAL_EXCEPTION, mContext.getResources().getString(R.string.error_local_exception)
									+ ex.getClass().getName() + ": " + ex.getMessage());
						}
						return;
					}
				}
				
				if(200 != this.nStatusCode) {
					setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
					return;
				}
				
				//登录验证成功
				parseXml(new ByteArrayInputStream(this.mData), null);
				if(getErrorCode()!=0) {
					return;
				}
				LoginDao.getInstance(mContext).setValue("account", "logonname", sLogonName);
				LoginDao.getInstance(mContext).setValue("account", "userpassword", sPassword);
				LoginDao.getInstance(mContext).setValue("account", "passport", sPassport);
				LoginDao.getInstance(mContext).setValue("account", "username", sUserName);
				LoginDao.getInstance(mContext).setValue("account", "nickname", sNickName);
				LoginDao.getInstance(mContext).setValue("account", "email", sEmail);
				LoginDao.getInstance(mContext).setValue("account", "phone", sPhone);
				LoginDao.getInstance(mContext).setValue("account", "user_id", sUserId);
				LoginDao.getInstance(mContext).setValue("account", "globaluserid", sGlobalUserId);
				LoginDao.getInstance(mContext).setValue("account", "thirduserid", sThirdUserId);
				LoginDao.getInstance(mContext).setValue("account", "is_temp", m_bUserIsTmp?"1":"0");
				LoginDao.getInstance(mContext).setValue("account", "state", "3");
			}
		}

	};


	protected void parseXml(InputStream is, String encForced) {
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(is, encForced);

			parser.nextTag();

			while(XmlPullParser.START_TAG==parser.nextTag()) {
				String name = parser.getName();
				if(name==null || name.length()<=0){
					continue;
				}

				if("status".equals(name)) {
					sStatus = parser.nextText();
				}
				else if("passport".equals(name)) {
					sPassport = parser.nextText();
				}
				else if("username".equals(name)) {
					sUserName = parser.nextText();
				}
				else if("nickname".equals(name)) {
					sNickName = parser.nextText();
				}
				else if("email".equals(name)) {
					sEmail = parser.nextText();
				}
				else if("phone".equals(name)) {
					sPhone = parser.nextText();
				}
				else if("userid".equals(name)) {
					sUserId = parser.nextText();
				}
				else if("globaluserid".equals(name)) {
					sGlobalUserId = parser.nextText();
				}
				else if("thirduserid".equals(name)){
					sThirdUserId = parser.nextText();
				}
				else {
					parser.skipSubTree();
				}
			}
		} catch (Exception e) {
			// a cut-off or malformed answer signs nobody in
			setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
		}
	}
}
