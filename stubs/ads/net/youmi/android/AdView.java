// Stand-in for the Youmi SDK (net.youmi.android), which can't be had: a placeholder banner (a bar
// in the given colours with the word "Ad") that reports an ad switched in to the listener it is
// given; no network.
package net.youmi.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Activity activity, int backgroundColor, int textColor, int alpha) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);
    }

    public void setAdViewListener(final AdViewListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdViewSwitchedAd(AdView.this);
            }
        });
    }
}
