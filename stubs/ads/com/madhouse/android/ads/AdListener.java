// Stand-in for the SmartMad SDK (com.madhouse.android.ads), which can't be had: the members the
// app calls.
package com.madhouse.android.ads;

public interface AdListener {
    void onAdEvent(AdView adview, int event);

    /** 200: an ad arrived. */
    void onAdStatus(int status);
}
