// Stand-in for the Youmi SDK (net.youmi.android), which can't be had: the members the app calls.
package net.youmi.android;

public class AdManager {
    public static void init(String appId, String appSecret, int refreshSeconds, boolean testing) {
    }
}
