/*
 * Answers an open request through the callback as a begin/end pair: 0 with an empty message when
 * the active network is connected, -1 with a message otherwise. Closing reports success at once,
 * and nothing runs at all without a callback.
 */
package com.garnovex.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * OMS platform API level 2: the platform brings the data connection up by itself, so opening
 * reports whether a connection is up, and closing leaves it to the platform.
 */
public class OpenDataConnection2 extends OpenDataConnectionIfc
{
	public OpenDataConnection2(Context ctx, Callback callback)
	{
		super(ctx, callback);
	}

	@Override
	public void openDataConnection()
	{
		if (null == m_callback)
		{
			return;
		}
		m_callback.openDataConnectionBegin();
		ConnectivityManager cm = (ConnectivityManager) m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null, so null is checked before isConnected.
		if (null != ni && ni.isConnected())
		{
			m_callback.openDataConnectionEnd(0, "");
		}
		else
		{
			m_callback.openDataConnectionEnd(-1, "No data connection");
		}
	}

	@Override
	public void closeDataConnection()
	{
		if (null != m_callback)
		{
			m_callback.closeDataConnectionBegin();
			m_callback.closeDataConnectionEnd(0, "");
		}
	}
}
