/*
 * Shows a Umeng exchange view. show() asks the exchange data service asynchronously; when data
 * arrives and the checker agrees, it replaces the parent's children with a view from the shared
 * manager. It never sets m_vAdView or the flags, so state() stays None and the manager's showAd()
 * replaces it on every call.
 */
package com.garnovex.video.ui.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.exchange.Controller.ExchangeDataRequestListener;
import com.exchange.Controller.ExchangeDataService;
import com.exchange.View.ExchangeViewManager;
import com.garnovex.common.utils.Logger;

public class AdUmeng extends AbstractAd {
    private static final Logger logger = new Logger();

    private ExchangeViewManager mEvm = null;
    private AdChecker mAddInChecker = null;

    public AdUmeng(Activity ctx, ViewGroup vgParent, ExchangeViewManager evm, AdChecker checker) {
        super(ctx, vgParent);
        mAddInChecker = checker;
        mEvm = evm;
    }

    /**
     * Only clears the parent, since this wrapper keeps no view or flags of its own to reset.
     */
    @Override
    public void hide() {
        if (m_vgParent != null) {
            m_vgParent.removeAllViews();
        }
    }

    @Override
    public void show() {
        if (m_vgParent != null && m_activity != null) {
            new ExchangeDataService().requestDataAsyn(m_activity, new ExchangeDataRequestListener() {
                @Override
                public void dataReceived(int status) {
                    if (mAddInChecker.shouldAdd()) {
                        // Status 0 adds nothing. Any other status clears the parent first, so the
                        // exchange view is its only child.
                        if (status == 0) {
                            logger.i("exchange: failed to get request data");
                        } else {
                            m_vgParent.removeAllViews();
                            mEvm.addView(m_activity, m_vgParent, 6);
                        }
                    }
                }
            });
        }
    }
}
