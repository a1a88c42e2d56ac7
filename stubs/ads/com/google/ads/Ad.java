// Stand-in for the AdMob SDK (com.google.ads), which can't be had: the members the app calls.
package com.google.ads;

public interface Ad {
}
