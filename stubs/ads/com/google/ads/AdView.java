// Stand-in for the AdMob SDK (com.google.ads), which can't be had: a placeholder banner (a blue
// bar with the word "Ad") that, once asked to load, reports an ad received; no network.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener mListener;

    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onReceiveAd(AdView.this);
                }
            }
        });
    }

    public void stopLoading() {
        mListener = null;
    }

    public void destroy() {
        mListener = null;
    }
}
