package app.ui;

/**
 * Screen insets in pixels: the ad banner's height and the scene offset it causes, the top system
 * inset, the display cutout and the bottom inset.
 */
public abstract class ScreenInsets {
    public static int bannerHeight;
    public static int bannerOffset;
    public static int topInset;
    public static int cutoutInset;
    public static int bottomInset;
}
