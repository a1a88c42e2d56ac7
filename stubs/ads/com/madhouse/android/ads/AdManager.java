// Stand-in for the SmartMad SDK (com.madhouse.android.ads), which can't be had: the members the
// app calls.
package com.madhouse.android.ads;

import android.content.Context;

public class AdManager {
    public static void setApplicationId(Context context, String appId) {
    }
}
