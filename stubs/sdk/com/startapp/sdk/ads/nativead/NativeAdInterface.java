// Stand-in for the StartApp SDK: the native ad handed to the display listener.
package com.startapp.sdk.ads.nativead;

public interface NativeAdInterface {
}
