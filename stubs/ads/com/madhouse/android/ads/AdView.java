// Stand-in for the SmartMad SDK (com.madhouse.android.ads), which can't be had: a placeholder
// banner (an orange bar with the word "Ad") that reports status 200, an ad arrived, to the
// listener it is given; no network.
package com.madhouse.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs, int defStyle, String positionId, int refreshSeconds, boolean testing) {
        super(context, attrs, defStyle);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFFE65100);
    }

    public void setListener(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdStatus(200);
            }
        });
    }
}
