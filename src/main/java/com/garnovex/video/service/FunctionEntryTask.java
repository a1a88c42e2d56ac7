package com.garnovex.video.service;

import android.content.Context;

import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.utils.VideoCfg;

import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * 获取功能入口
 */
public class FunctionEntryTask extends AbstractTask {
	private static final Logger logger = new Logger();
	String m_Xml = null;
	
	public FunctionEntryTask(Context ctx, TaskCallbackIfc callback) {
		super(ctx, callback);
	}

	@Override
	public void doExecute() throws Exception {
		logger.d("url: " + VideoCfg.m_strServiceEntry);
		NetworkMgr.getInstance(mContext).requestURL
		("GET", VideoCfg.m_strServiceEntry, null, null, mHandler, getFlowStatTag());
	}

	private AbstractHttpHandler mHandler = new AbstractHttpHandler(mContext) {
		/**
		 * 下载后处理
		 */
		@Override
		protected void onFinish() {
			if(!handleError(this) && !isCanceled()) {
				parseAndSaveValue(this.mData);
				if(!isCanceled()) {
					finishOK();
				}
			}
		}
	};
	
	private void finishOK() {
	}
	
	protected void parseAndSaveValue(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			KXmlParser p = new KXmlParser();
			p.setInput(bais, null);
			p.nextTag();
			p.nextTag();
			String title = null, url = null;
			boolean bGot = false;
			while (XmlPullParser.START_TAG == p.getEventType()) {
				int evt = p.nextTag();
				
				if (XmlPullParser.START_TAG == evt) {
					while (XmlPullParser.START_TAG == p.getEventType()) {
						String n = p.getName();
						String v = p.nextText();
						
						if ("title".equals(n))
							title = v;
						else if ("entry".equals(n))
							url = v;
						else {
							logger.e("Unsupported tag: " + n + "=" + v);
						}
						
						p.nextTag();
					}
				}
				p.nextTag();
				logger.d(title + "=" + url);
				LoginDao.getInstance(mContext).setValue("functionentry", title, url);
				bGot = true;
			}
			
			if (bGot) {
				long nextFetchTime = System.currentTimeMillis();
				LoginDao.getInstance(mContext).setValue("functionentry", "_LastFetchTime",
						""+nextFetchTime);
				VideoCfg.loadFE(mContext);
			}
			LoginDao.getInstance(mContext).setValue("functionentry", "server_host", VideoCfg.m_strServerHost);
			} catch (Exception e) {
				logger.e(e + "");
				setError(ConstDef.FAILED, mContext.getResources().getString(R.string.error_server_return_illformed));
			}
		}

}
