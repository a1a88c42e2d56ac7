/*
 * Keeps an APN given at construction for subclasses; opening and closing behave as in the parent,
 * since neither is overridden here.
 */
package com.garnovex.common.network;

import android.content.Context;

/**
 * OMS platforms from API level 3: the connection is opened on the given APN.
 */
public class OpenDataConnection3 extends OpenDataConnection2
{
	protected String m_strAPN;

	public OpenDataConnection3(Context ctx, Callback callback, String strAPN)
	{
		super(ctx, callback);
		m_strAPN = strAPN;
	}
}
