// Stand-in for the Umeng exchange SDK (com.exchange), which can't be had: a request that reports
// its data arrived (status 1) on the main thread; no network.
package com.exchange.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExchangeDataService {
    public void requestDataAsyn(Context context, final ExchangeDataRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.dataReceived(1);
            }
        });
    }
}
