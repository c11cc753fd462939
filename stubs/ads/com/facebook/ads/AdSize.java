// Stand-in for Facebook Audience Network's AdSize, which is not rebuilt here.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_320_50 = new AdSize();
}
