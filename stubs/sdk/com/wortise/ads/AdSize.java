// Stand-in for the Wortise SDK: a banner height.
package com.wortise.ads;

public class AdSize {

    public static final AdSize HEIGHT_50 = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightDp() {
        return heightDp;
    }
}
