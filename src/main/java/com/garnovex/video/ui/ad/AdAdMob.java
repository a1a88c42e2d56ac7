/*
 * Wraps a Google AdMob banner. show() builds the banner once, starts a request and adds the banner
 * to the parent, and the listener sets the shared got or failed flags that state() reads. hide()
 * empties the parent, shuts the banner down and resets every field, so a later show() can start
 * over.
 */
package com.garnovex.video.ui.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdAdMob extends AbstractAd {
    public static final String TAG = "AdAdMob";

    final String APPID = "YOUR_ADMOB_PUBLISHER_ID";

    private com.google.ads.AdView m_vAdMob = null;

    public AdAdMob(Activity ctx, ViewGroup vgParent) {
        super(ctx, vgParent);
    }

    @Override
    public void show() {
        // The null check on m_vAdMob makes repeated show() calls a no-op until hide() clears it.
        if(m_vgParent != null && m_activity != null && m_vAdMob == null){
            m_vAdMob = new com.google.ads.AdView(m_activity, AdSize.BANNER, APPID);
            if (m_vAdMob == null) {
                Log.e(TAG, "Failed to create admob view");
            } else {
                m_vAdMob.setAdListener(adListener);
                AdRequest request = new AdRequest();
                m_vAdMob.loadAd(request);

                // The view is published before any callback fires, so state() reports Requesting
                // right away and the manager's timeout can measure from the request.
                m_vAdView = m_vAdMob;
                m_vgParent.addView(m_vAdView);
                m_vgParent.requestLayout();
            }
        }
    }

    @Override
    public void hide() {
        if(m_vgParent != null){
            m_vgParent.removeAllViews();
        }
        // Each teardown step sits in its own try, so a throw from one step still lets the later
        // steps and the field resets run.
        if (m_vAdMob != null) {
            try {
                m_vAdMob.stopLoading();
            } catch (Throwable e) {}

            try {
                m_vAdMob.setEnabled(false);
                m_vAdMob.setVisibility(View.GONE);
            } catch (Throwable e) {}

            try {
                m_vAdMob.destroy();
            } catch (Throwable e) {}
        }
        // Clearing the view and both flags returns state() to None.
        m_vAdView = null;
        m_bGotAd = false;
        m_bFailed = false;
        m_vAdMob = null;
    }

    AdListener adListener = new AdListener() {
        @Override
        public void onDismissScreen(Ad arg0) {
            Log.d(TAG, "onDismissScreen");
        }

        @Override
        public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
            Log.d(TAG, "onFailedToReceiveAd");
            // A failed request makes state() report Failed, so the next showAd() in the manager
            // replaces this network.
            m_bFailed = true;
        }

        @Override
        public void onLeaveApplication(Ad arg0) {
            Log.d(TAG, "onLeaveApplication");
        }

        @Override
        public void onPresentScreen(Ad arg0) {
            Log.d(TAG, "onPresentScreen");
        }

        @Override
        public void onReceiveAd(Ad arg0) {
            Log.d(TAG, "onReceiveAd");
            // Marks the ad as Got, so the manager keeps it instead of requesting another.
            m_bGotAd = true;
        }
    };
}
