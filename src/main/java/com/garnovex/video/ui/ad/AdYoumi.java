/*
 * Wraps a Youmi banner. The SDK is initialised once per process, show() builds the view once and
 * adds it to the parent, and the view's listener sets the got or failed flags that state() reads.
 * hide() empties the parent, disables the view and clears the fields, so state() returns None.
 */
package com.garnovex.video.ui.ad;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;
import net.youmi.android.AdViewListener;

public class AdYoumi extends AbstractAd {
    public static final String TAG = "AdYoumi";

    final String APPID = "YOUR_YOUMI_APP_ID";
    final String APPPASSWORD = "YOUR_YOUMI_APP_SECRET";
    final int MSG_ADD_ADVIEW = 1;

    private AdView m_vAdYoumi = null;
    /**
     * Static, so AdManager.init runs once for all instances. It is set only when an activity is
     * present, so a null activity leaves init to a later instance.
     */
    static boolean m_bInit = false;

    public AdYoumi(Activity ctx, ViewGroup vgParent) {
        super(ctx, vgParent);
        if (m_bInit) {
            return;
        }
        if (m_activity != null) {
            m_bInit = true;
            AdManager.init(APPID, APPPASSWORD, 30, false);
        }
    }

    @Override
    public void show() {
        // This guard makes repeated show() calls a no-op until hide() clears the view.
        if(m_vgParent != null && m_activity != null && m_vAdYoumi == null){
            // 创建广告对象
            m_vAdYoumi = new AdView(m_activity, Color.BLACK, Color.WHITE, 160);
            if (m_vAdYoumi == null) {
                Log.e(TAG, "Failed to create ad view");
            } else {
                // Set before any callback, so state() reports Requesting straight away.
                m_vAdView = m_vAdYoumi;
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                m_vgParent.addView(m_vAdYoumi, params);
                m_vgParent.requestLayout();

                // 监听广告条接口
                m_vAdYoumi.setAdViewListener(new AdViewListener(){
                    @Override
                    public void onAdViewSwitchedAd(AdView arg0) {
                        Log.d(TAG, "onReceiveAd");
                        // A switch after hide() is ignored. onConnectFailed marks the ad Failed.
                        if(m_vAdYoumi != null && m_vgParent != null){
                            m_bGotAd = true;
                        }
                    }

                    @Override
                    public void onConnectFailed(AdView arg0) {
                        Log.d(TAG, "onConnectFailed");
                        // Ignored after hide(). Otherwise state() turns Failed, and the next
                        // showAd() in the manager picks a new network.
                        if(m_vAdYoumi != null){
                            m_bFailed = true;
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
        // Errors from disabling the view are swallowed, so the fields below always reset.
        if (m_vAdYoumi != null) {
            try {
                m_vAdYoumi.setEnabled(false);
                m_vAdYoumi.setVisibility(View.GONE);
            } catch (Throwable e) {}
        }
        m_vAdView = null;
        m_bGotAd = false;
        m_bFailed = false;
        m_vAdYoumi = null;
    }
}
