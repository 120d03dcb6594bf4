// Stand-in for the Facebook Audience Network SDK: which assets to cache before a load is reported.
// The stand-in's ads have no assets, so there is nothing to name.
package com.facebook.ads;

import java.util.EnumSet;

public enum CacheFlag {
    ;

    public static final EnumSet<CacheFlag> ALL = EnumSet.allOf(CacheFlag.class);
}
