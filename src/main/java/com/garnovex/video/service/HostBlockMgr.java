package com.garnovex.video.service;

import android.content.Context;

import com.garnovex.common.utils.Logger;
import com.garnovex.common.utils.StrUtil;
import com.garnovex.video.utils.VideoCfg;

/**
 * 后备IP 管理类
 */
public class HostBlockMgr {
	private static final Logger logger = new Logger();
	static final Object m_locker = new Object();
	
	/**
	 * 上层只需调用该函数
	 * @return 如果是hostIP，且出错超过一小时并超过三次，则返回true
	 */
	public static boolean notifyNetowrkFailed(Context ctx, String url) {
		boolean bRet = false;
		if(ctx==null) {
			logger.e("Invalid param. ctx: " + ctx + ", url:" + url);
			bRet = false;
		}
		else if(!isMyHost(ctx, url)) {
			bRet = false;
		}
		else {
			bRet = onNetworkFailed(ctx, 1);
		}
		
		return bRet;
	}
	
	/**
	 * 请求成功
	 */
	public static void notifyNetworkSuccess(Context ctx, String url) {
		if(ctx==null || url==null) {
			logger.e("Invalid param. ctx: " + ctx + ", url:" + url);
			return;
		}
		
		synchronized (m_locker) {
			if(0!=VideoCfg.m_lHostNetworkFailedCnt || 0!=VideoCfg.m_lHostNetworkFailedTS) {
				if(isMyHost(ctx, url)) {
					logger.d("reset failed cnt");
					VideoCfg.m_lHostNetworkFailedCnt = 0;
					VideoCfg.m_lHostNetworkFailedTS = 0;
					VideoCfg.saveCfg(ctx);
				}
			}
		}
	}
	
	static boolean isMyHost(Context ctx, String url) {
        boolean bRet = false;
        if(ctx==null || url==null) {
        	bRet = false;
        }
        else if(url.startsWith("/")) {
        	bRet = true;
        }
        else {
	        String curHost = VideoCfg.m_strServerHost;
	        String urlHost = StrUtil.getUrlHost(url);
	        if(curHost==null || urlHost==null || !curHost.equalsIgnoreCase(urlHost)) {
	        	logger.d("Not my host. ctx: " + ctx + ", url:" + url + ", myhost: " + curHost);
	        	bRet = false; 
	        }
	        else {
	        	bRet = true;
        	}
        }
        
        return bRet;
	}
	
	/**
	 * 请求出错
	 * @return true表示需切换,false表示不需切换
	 */
	static boolean onNetworkFailed(Context ctx, int cnt) {
		if(ctx==null || cnt<=0) {
			logger.e("Invalid param. ctx: " + ctx + ", cnt:" + cnt);
            return false;
		}
		
		synchronized (m_locker) {
			try {
				long curTm = System.currentTimeMillis();
				if(VideoCfg.m_lHostNetworkFailedTS<=100) {
					VideoCfg.m_lHostNetworkFailedTS = curTm;
				}
				VideoCfg.m_lHostNetworkFailedCnt += cnt;
				VideoCfg.saveCfg(ctx);
				
				logger.d("processNtfNetworkFailed. ts: " 
						+ VideoCfg.m_lHostNetworkFailedTS
						+ ", cnt: " + VideoCfg.m_lHostNetworkFailedCnt);
				
				// 首次出错已超过一小时且出错超过三次
				if(curTm - VideoCfg.m_lHostNetworkFailedTS>VideoCfg.CHECK_HOST_BLOCK_THRESH_MS
						&& VideoCfg.m_lHostNetworkFailedCnt>VideoCfg.CHECK_HOST_BLOCK_THRESH_COUNT) {
					
					return true;
				}
			}
			catch(Throwable t) {
				logger.e("Exception: " + t);
			}
			
			return false;
		}
	}

}
