/*
 * Callback the Umeng wrapper asks, once data arrives, whether to add its view.
 */
package com.garnovex.video.ui.ad;

public interface AdChecker {
    public boolean shouldAdd();
}
