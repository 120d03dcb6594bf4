// Stand-in for the Unity Ads SDK: load options (the app sets none).
package com.unity3d.ads;

public class UnityAdsLoadOptions {

    public UnityAdsLoadOptions() {
    }
}
