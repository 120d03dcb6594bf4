// Stand-in for the AppLovin SDK: the configuration handed over once the SDK is initialised (the app
// reads none of it).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }
}
