package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f040105;
    public static final int cardCornerRadius = 0x7f040106;
    public static final int cardElevation = 0x7f040107;
    public static final int cardMaxElevation = 0x7f04010b;
    public static final int cardPreventCornerOverlap = 0x7f04010c;
    public static final int cardUseCompatPadding = 0x7f04010f;
    public static final int cardViewStyle = 0x7f040110;
    public static final int contentPadding = 0x7f0401f8;
    public static final int contentPaddingBottom = 0x7f0401f9;
    public static final int contentPaddingLeft = 0x7f0401fb;
    public static final int contentPaddingRight = 0x7f0401fc;
    public static final int contentPaddingTop = 0x7f0401fe;

    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background  = 0x7f060092;
    public static final int cardview_light_background  = 0x7f060093;
    public static final int cardview_shadow_end_color  = 0x7f060094;
    public static final int cardview_shadow_start_color  = 0x7f060095;

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow  = 0x7f0700bd;
    public static final int cardview_default_elevation  = 0x7f0700be;
    public static final int cardview_default_radius  = 0x7f0700bf;

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView  = 0x7f140036;
    public static final int CardView  = 0x7f140155;
    public static final int CardView_Dark  = 0x7f140156;
    public static final int CardView_Light  = 0x7f140157;

    private style() {}
  }

  public static final class styleable {
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardElevation = 4;
    public static final int CardView_cardMaxElevation = 5;
    public static final int CardView_cardPreventCornerOverlap = 6;
    public static final int CardView_cardUseCompatPadding = 7;
    public static final int CardView_contentPadding = 8;
    public static final int CardView_contentPaddingBottom = 9;
    public static final int CardView_contentPaddingLeft = 10;
    public static final int CardView_contentPaddingRight = 11;
    public static final int CardView_contentPaddingTop = 12;
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f040105, 0x7f040106,
      0x7f040107, 0x7f04010b, 0x7f04010c, 0x7f04010f,
      0x7f0401f8, 0x7f0401f9, 0x7f0401fb, 0x7f0401fc,
      0x7f0401fe
    };

    private styleable() {}
  }
}
