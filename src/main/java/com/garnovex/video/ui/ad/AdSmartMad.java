/*
 * Wraps a SmartMad banner. show() sets the application id, builds the view once, adds it to the
 * parent at full width with wrapped height, and attaches a listener that marks the ad as got.
 * hide() empties the parent, disables and hides the view and resets the shared fields, which
 * returns state() to None.
 */
package com.garnovex.video.ui.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.madhouse.android.ads.AdListener;
import com.madhouse.android.ads.AdManager;
import com.madhouse.android.ads.AdView;

public class AdSmartMad extends AbstractAd {
    public static final String TAG = "AdSmartMad";

    final String APPID = "YOUR_SMARTMAD_APP_ID";
    final String POSITIONID = "YOUR_SMARTMAD_POSITION_ID";

    private AdView m_vAdSM = null;

    public AdSmartMad(Activity ctx, ViewGroup vgParent) {
        super(ctx, vgParent);
    }

    @Override
    public void show() {
        // This guard makes repeated show() calls a no-op until hide() clears the view.
        if(m_vgParent != null && m_activity != null && m_vAdSM == null){
            AdManager.setApplicationId(m_activity, APPID);
            m_vAdSM = new com.madhouse.android.ads.AdView(m_activity, null, 0, POSITIONID, 30, false);
            if (m_vAdSM == null) {
                Log.e(TAG, "Failed to create admob view");
            } else {
                // Set before any callback, so state() reports Requesting straight away.
                m_vAdView = m_vAdSM;
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                m_vgParent.addView(m_vAdSM, params);
                m_vgParent.requestLayout();

                m_vAdSM.setListener(new com.madhouse.android.ads.AdListener(){

                    @Override
                    public void onAdEvent(com.madhouse.android.ads.AdView adview,	int evt) {
                        Log.d(TAG, "onAdEvent:" + evt);
                    }

                    @Override
                    public void onAdStatus(int sts){
                        Log.d(TAG, "onAdStatus:" + sts);
                        // Only status 200 sets the got flag, and the m_vAdSM check drops callbacks
                        // that arrive after hide(). Nothing here sets m_bFailed, so other statuses
                        // leave the ad Requesting until the manager's timeout replaces it.
                        if (200 == sts && m_vAdSM != null) {
                            if(m_vgParent != null){
                                m_bGotAd = true;
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void hide() {
        if(m_vgParent != null){
            m_vgParent.removeAllViews();
        }
        // The calls on the view are guarded, so a throw from them still lets the fields below
        // reset.
        if (m_vAdSM != null) {
            try {
                m_vAdSM.setEnabled(false);
                m_vAdSM.setVisibility(View.GONE);
            } catch (Throwable e) {}
        }
        m_vAdView = null;
        m_bGotAd = false;
        m_bFailed = false;
        m_vAdSM = null;
    }
}
