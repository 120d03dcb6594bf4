// Stand-in for the Google Mobile Ads SDK: the initialization status (the app reads none of it).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
