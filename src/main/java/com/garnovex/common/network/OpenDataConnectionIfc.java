package com.garnovex.common.network;

import android.content.Context;

public class OpenDataConnectionIfc
{
	public static final int OPEN_DATA_CONNECTION_TIMEOUT_MS = 30000;
	public static final int CLOSE_DATA_CONNECTION_TIMEOUT_MS = 1000;
	public static final int REOPEN_DATA_CONNECTION_MIN_INTERVAL_MS = 30000;
		/**
		 * Every method has an empty body, so a subclass overrides only the events it cares about.
		 */
		public static class Callback
		{
			/**
			 * in the beginning of close data connection
			 */
			public void closeDataConnectionBegin()
			{
			}
			/**
			 * complete close data connection
			 * @param nErrorCode
			 * @param sErrorMsg
			 */
			public void closeDataConnectionEnd(int nErrorCode, String sErrorMsg)
			{
			}
			/**
			 * in the beginning of open data connection
			 */
			public void openDataConnectionBegin()
			{
			}
			/**
			 *  complete open data connection
			 * @param nErrorCode
			 * @param sErrorMsg
			 */
			public void openDataConnectionEnd(int nErrorCode, String sErrorMsg)
			{
			}
			/**
			 * proxy has changed
			 * @param bHasProxy
			 * @param sProxyHost
			 * @param nProxyPort
			 */
			public void proxyChanged(boolean bHasProxy, String sProxyHost, int nProxyPort)
			{
			}
		}
		protected Context m_ctx;
		protected Callback m_callback;
		public final static int EVENT_DATA_STATE_CHANGED = 1;
		/**
		 * OMS platforms with API level 2 get OpenDataConnection2, and any other level gets
		 * OpenDataConnection3 with the APN. Non-OMS platforms get this base class, whose open,
		 * close and kill do nothing. Never returns null.
		 */
		public static OpenDataConnectionIfc create(Context ctx, int nPlatformAPILevel, boolean bIsOMS, Callback callback, String strPDNAPN)
		{
			OpenDataConnectionIfc ret = null;
			if(bIsOMS)
			{
				if(2 == nPlatformAPILevel)
				{
					ret = new OpenDataConnection2(ctx, callback); 
				}
				else 
				{
					ret = new OpenDataConnection3(ctx, callback, strPDNAPN);
				}
			}
			else
			{
				ret = new OpenDataConnectionIfc(ctx, callback);
			}
			return ret;
		}
		public OpenDataConnectionIfc(Context ctx, Callback callback)
		{
			this.m_ctx = ctx;
			m_callback = callback;
		}
		/**
		 * Does nothing in this base class; subclasses override it.
		 */
		public void openDataConnection()
		{
		}
		public void closeDataConnection()
		{
		}
		public void kill()
		{
		}
}
