// Stand-in for the Umeng exchange SDK (com.exchange), which can't be had: adds a placeholder
// banner (a green bar with the word "Ad"); no network.
package com.exchange.View;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class ExchangeViewManager {
    public void addView(Context context, ViewGroup parent, int style) {
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(0xFF2E7D32);
        parent.addView(banner);
    }
}
