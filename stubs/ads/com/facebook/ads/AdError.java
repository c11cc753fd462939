// Stand-in for Facebook Audience Network's AdError, which is not rebuilt here: never raised.
package com.facebook.ads;

public class AdError {
}
