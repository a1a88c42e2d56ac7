package com.garnovex.video.service;

import android.content.Context;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class GetMobeeHostTask extends AbstractTask {
	private static final Logger logger = new Logger();
	
	final String REACH_URL = "http://www.baidu.com";
	
	final String[] BACK_URLS = new String[] {
			"http://backup-host-1.example/blog/item/entry.html",
			"",
			 "http://backup-host-2.example/blog/static/entry/", 
			 "",
			 "http://backup-host-3.example/entry_d.html", 
			"http://backup-host-4.example/blogger/post_read.asp?BlogID=1&PostID=1", 
			 "http://backup-host-5.example/viewdiary.html",
			"http://backup-host-6.example/phone/enchost.txt",
	};
	
	public GetMobeeHostTask(Context context, TaskCallbackIfc callback) {
		super(context, callback);
	}

	@Override
	public void doExecute() throws Exception {
		
		if(VideoCfg.m_lstBackHostUrls == null || VideoCfg.m_lstBackHostUrls.size()<1)
		{
			//保存url列表到底层配置
			ArrayList<String> al = new ArrayList<String>();
			for (int i = 0; i < BACK_URLS.length; i++)
				al.add(BACK_URLS[i]);
			VideoCfg.m_lstBackHostUrls = al;
			VideoCfg.saveCfg(mContext);
		}
		
		if(VideoCfg.m_lstBackHostUrls==null || VideoCfg.m_lstBackHostUrls.size()<1) {
			logger.e("No back urls");
			setError(ConstDef.FAILED, "No back urls");
			return;
		}
		
		m_strUrl = VideoCfg.m_lstBackHostUrls.get(0);
		AbstractHttpHandler handler = new AbstractHttpHandler(mContext) {
			@Override
			protected void onFinish() throws Exception {
				if(!handleError(this)) {
					if(mData==null || mData.length==0) {
						logger.e("Server return empty data");
						setError(ConstDef.SERVER_RETURN_ILLFORM, mContext.getString(R.string.error_server_return_illformed) + " empty");
					}
					else {
						if(!parseAndSaveValue(mData)) {
							logger.e("Server return invalid data");
							setError(ConstDef.SERVER_RETURN_ILLFORM, mContext.getString(R.string.error_server_return_illformed) + " invalid");
						}
					}
				}
			}
		};
		handler.setFilterWap(false);
		NetworkMgr.getInstance(mContext).requestURL("GET", m_strUrl, null, null, handler, false, getFlowStatTag());
	}
	
	String m_strUrl = "";
	
	@Override
	protected void doCallbackFinish() {
		if(!isCanceled()) {
			if(getErrorCode()!=0) {
				// 出错，将该url置于末尾
				logger.e("error. move url back: " + m_strUrl);
				if(m_strUrl!=null && m_strUrl.length()>0 && VideoCfg.m_lstBackHostUrls!=null
					&& VideoCfg.m_lstBackHostUrls.size()>0) {
					
					String url = VideoCfg.m_lstBackHostUrls.get(0);
					if(url!=null && url.length()>0 && url.equals(m_strUrl)) {
						VideoCfg.m_lstBackHostUrls.remove(0);
						VideoCfg.m_lstBackHostUrls.add(m_strUrl);
						VideoCfg.saveCfg(mContext);
					}
				}
			}
			
			super.doCallbackFinish();
		}
	}

	final static String KEY = "";
	final static String WRAP_TAG = "";
	protected boolean parseAndSaveValue(byte[] data) {
		try {
			String sData = new String(data, "UTF-8");
			
			int nStart = sData.indexOf(WRAP_TAG);
			int nEnd = -1;
			if(nStart>=0) {
				nStart += WRAP_TAG.length();
				nEnd = sData.indexOf(WRAP_TAG, nStart);
			}
			if(nEnd<=0) {
				logger.e("No encrypt data in str");
				return false;
			}
			String sEnc = sData.substring(nStart, nEnd);
			logger.d(sEnc+"");
			String sDec = BqsHostEnc.decode(sEnc, KEY);
			logger.d("Dec: " + sDec);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(sDec.getBytes("UTF-8"));
			KXmlParser p = new KXmlParser();
			p.setInput(bais, null);
			p.nextTag();
			p.nextTag();
			HashMap<String, String> mapHost = new HashMap<String, String>();
			String sReach = null;
			ArrayList<String> lstUrl = new ArrayList<String>();
			boolean bGot = false;
			while (XmlPullParser.START_TAG == p.getEventType()) {
				String n = p.getName();
				String v = p.nextText();
				if(n==null || v==null) {
					
				}
				else if ("host".equals(n)) {
					mapHost.put(v, "0");
					bGot = true;
				}
				else if ("reach".equals(n)) {
					sReach = v;
					bGot = true;
				}
				else if ("url".equals(n)) {
					if (v.equals(m_strUrl) && lstUrl.size() > 0)
					{
						lstUrl.add(0, v);
						bGot = true;
					}
					else
					{
						lstUrl.add(v);
						bGot = true;
					}
				}
				else
					logger.e("Unsupported tag: " + n + "=" + v);
				
				p.nextTag();
			}
			
			if (bGot)
			{
				logger.d("Got. host: " + mapHost + ", reach: " + sReach + ", urls: " + lstUrl);
				
				VideoCfg.m_mapBackHost = mapHost;
				VideoCfg.m_strHostReachCheckUrl = sReach;
				VideoCfg.m_lstBackHostUrls = lstUrl;

				// 切换IP地址如果成功则保存配置文件,否则直接保存配置文件
				if(!switchToABackupHost(mContext)) {
					VideoCfg.saveCfg(mContext);
				}
				return true;
			}
			logger.e("No encrypt content");
			return false;
			} catch (Exception e) {
				logger.e(e + "");
				setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
			}
		return false;
		}
	
	/**
	 * 切换IP
	 */
	public static boolean switchToABackupHost(Context ctx) {
		String strCurHost = VideoCfg.m_strServerHost;
		if (strCurHost == null)
			strCurHost = "";
		
		if (VideoCfg.m_mapBackHost == null || VideoCfg.m_mapBackHost.size() <= 0)
			return false;
		
		Set<String> keys = VideoCfg.m_mapBackHost.keySet();
		for (String k : keys)
		{
			if (k == null || k.length() < 1)
				continue;
			
			String v = VideoCfg.m_mapBackHost.get(k);
			if (k.equals(strCurHost)) {
				VideoCfg.m_mapBackHost.put(k, "1");
				continue;
			}
			
			//未用过的主机
			if (v == null || v.length() < 1 || "0".equalsIgnoreCase(v)) {
				logger.w("Host switch! " + VideoCfg.m_strServerHost + "->" + k);
				
				VideoCfg.m_strServerHost = k;
				VideoCfg.m_mapBackHost.put(k, "1");
				VideoCfg.saveCfg(ctx);
				
				//重新加载配置信息
				VideoCfg.load(ctx);
				
				return true;
			}
		}
		
		return false;
	}
}
