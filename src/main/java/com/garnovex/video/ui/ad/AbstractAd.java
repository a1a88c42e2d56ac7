/*
 * Base for banner ad wrappers: subclasses build their view in show(), add it to the parent and set
 * the got or failed flags from callbacks. hide() tears it down, and state() folds the view and
 * flags into one value.
 */
package com.garnovex.video.ui.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractAd {
    public enum State {
        None,
        Requesting,
        Got,
        Failed,
    };

    Activity m_activity = null;

    protected ViewGroup m_vgParent = null;

    protected View m_vAdView = null;
    protected boolean m_bGotAd = false;
    protected boolean m_bFailed = false;

    public AbstractAd(Activity ctx, ViewGroup vgParent) {
        m_activity = ctx;
        m_vgParent = vgParent;
    }

    public abstract void show();
    public abstract void hide();

    /**
     * Failed wins over everything else. Otherwise a view that exists is Requesting until the got
     * flag is set, and no view means None.
     */
    public State state() {
        return (m_bFailed)? State.Failed:
                (m_vAdView != null)? (m_bGotAd? State.Got:State.Requesting):
                        (m_bFailed? State.Failed:State.None)
                ;
    }
}
