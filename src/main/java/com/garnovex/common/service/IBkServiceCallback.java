/*
 * Defines a one-way Binder callback that carries a single optional Bundle between processes. A
 * caller gets an IBkServiceCallback from asInterface, which returns the local object in the same
 * process or wraps a remote binder in Proxy. Proxy.callback writes a presence flag and the Bundle
 * into a Parcel, and Stub.onTransact on the receiving side reads them back in that same order
 * before calling the implementation's callback.
 */
package com.garnovex.common.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBkServiceCallback extends IInterface
{

	public static abstract class Stub extends Binder implements IBkServiceCallback
	{

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IBkServiceCallback asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// When the binder lives in this process, the implementation itself is returned, so
			// calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IBkServiceCallback)
			{
				return (IBkServiceCallback) iin;
			}
			return new IBkServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_callback:
			{
				data.enforceInterface(DESCRIPTOR);
				Bundle _arg0;
				// Reads the flag written by Proxy.callback: 1 means a Bundle follows, and 0 means
				// the caller passed null.
				if (0 != data.readInt())
				{
					_arg0 = Bundle.CREATOR.createFromParcel(data);
				}
				else
				{
					_arg0 = null;
				}
				// Nothing is written to reply, because the proxy sends this transaction one-way
				// with no reply parcel.
				this.callback(_arg0);
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		static final int TRANSACTION_callback = IBinder.FIRST_CALL_TRANSACTION;

		private static class Proxy implements IBkServiceCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void callback(Bundle param) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					if (null != param)
					{
						_data.writeInt(1);
						param.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					// FLAG_ONEWAY makes transact return without waiting for the remote callback to
					// run.
					mRemote.transact(Stub.TRANSACTION_callback, _data, null, Binder.FLAG_ONEWAY);
				}
				finally
				{
					// Recycled in finally so the pooled Parcel goes back even if transact throws.
					_data.recycle();
				}
			}
		};

		private static final String DESCRIPTOR = "com.garnovex.common.service.IBkServiceCallback";
	}

	public void callback(Bundle param) throws RemoteException;

}
