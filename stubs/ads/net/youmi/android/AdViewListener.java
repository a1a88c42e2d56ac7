// Stand-in for the Youmi SDK (net.youmi.android), which can't be had: the members the app calls.
package net.youmi.android;

public interface AdViewListener {
    void onAdViewSwitchedAd(AdView view);

    void onConnectFailed(AdView view);
}
