// Stand-in for the AppLovin SDK: SDK settings, as the app sets them. The stand-in serves no
// content, so test devices change nothing.
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkSettings {

    AppLovinSdkSettings() {
    }

    public void setTestDeviceAdvertisingIds(List<String> testDeviceAdvertisingIds) {
    }
}
