// Stand-in for Facebook Audience Network's Ad, which is not rebuilt here: an ad, to its listener.
package com.facebook.ads;

public interface Ad {
}
