/*
 * Declares the in-process binder contract a client uses to start, cancel and query background
 * tasks and downloads, with results delivered to registered callbacks. A client registers a
 * callback first, then passes the returned id with each start call. The task group id that
 * startTask returns is what cancelTask takes. Stub attaches itself under its descriptor so that
 * asInterface can find it through queryLocalInterface.
 */
package com.garnovex.common.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The task service's binder interface. The service runs in the app's own process, so a client
 * always gets the service's own Stub back from asInterface.
 */
public interface IBkService extends IInterface
{

	public static abstract class Stub extends Binder implements IBkService
	{
		private static final String DESCRIPTOR = "com.garnovex.common.service.IBkService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder or one of another process.
		 */
		public static IBkService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// queryLocalInterface only answers for an interface attached in this process, so a
			// remote binder gets no proxy and yields null.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof IBkService) ? (IBkService) iin : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}

	/**
	 * Starts the task named by the "__obj" and "__action" keys; its result goes to the callback
	 * registered under cbId.
	 * @return the task group id, negative on failure
	 */
	public int startTask(Bundle param, int cbId) throws RemoteException;

	public void cancelTask(int taskgroupId) throws RemoteException;

	public Bundle getInfo(String key) throws RemoteException;

	public boolean setParam(String key, String value) throws RemoteException;

	public int startDownload(String strUrl, String strFileName, boolean bResumeDownload,
			boolean bBodyCB, int cbId, String pro_tag) throws RemoteException;

	public int startBatchDownload(String strUrlPattern, String strFileNamePattern,
			int nResIdStart, int nResIdEnd, int nResIdWidth, boolean bResumeDownload,
			boolean bBodyCB, boolean bFileCB, int cbId, String pro_tag) throws RemoteException;

	/**
	 * @return the callback id to pass to startTask
	 */
	public int registerCallback(IBkServiceCallback cb) throws RemoteException;

	public void unregisterCallback(IBkServiceCallback cb) throws RemoteException;
}
