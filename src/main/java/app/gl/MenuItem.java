/*
 * Holds the position, colours and fade and pulse settings of one menu entry. It also advances the
 * entry's exit slide and tests touch points against its box.
 */
package app.gl;

public final class MenuItem {


    public float centerX;
    public boolean selected;
    public float centerY;
    public float halfWidth;

    public boolean visible;

    public String label;
    public int level;
    public float scale = 1;

    public float minAlpha = 0;

    public float offsetX;

    public float offsetY;
    public float alphaStart = 0.3f;
    public float alphaEnd = 1.0f;
    public float pulseMax = 0.65f;
    public float pulseMin = 0.45f;
    public float pulseStart = 1.0f;
    public float pulseStep = 0.2f;
    public float fadeMid = 0.2f;
    public float fadeStep = 0.7f;
    public float fadeEnd = 0.65f;
    public float glowMin = 0.45f;
    public float glowMax = 1.0f;

    public boolean pressed = false;

    public float red = 1, green = 1, blue = 1;
    public float glowRed = 1, glowGreen = 1, glowBlue = 1;


    /**
     * While offsetX is positive it grows by the world timeScale per call, and the item stays alive
     * until it passes 200. Otherwise a positive offsetY raises centerY by 0.005 per time unit and
     * itself grows twice as fast until it reaches 100. Returns true while the slide runs and false
     * once it ends, or at once if neither offset is positive.
     */
    public boolean update() {
        if (offsetX > 0) {
            offsetX += Viewport.instance.world.timeScale;

            return !(offsetX > 200);
        } else if (offsetY > 0) {
            centerY += Viewport.instance.world.timeScale * 0.005f;
            offsetY += Viewport.instance.world.timeScale * 2;

            return !(offsetY >= 100);
        } else
            return false;
    }


    public boolean hitTest(float x, float y, float width, float heightScale) {
        // x is mirrored before testing. The horizontal half-extent is width / 4.
        x = -x;
        // Example: centerX 0 and width 100 accept a mirrored x strictly between -25 and 25.
        return x > centerX - width / 4
                && x < centerX + width / 4
                && y > centerY - halfWidth * heightScale
                && y < centerY + halfWidth * heightScale;
    }

    /**
     * Uses the same box as hitTest, but each side of centerY has its own scale. With halfWidth 10,
     * belowScale 1 and aboveScale 2, y is accepted from centerY-10 to centerY+20.
     */
    public boolean hitTestScaled(float x, float y, float width, float aboveScale, float belowScale) {
        x = -x;

        return x > centerX - width / 4
                && x < centerX + width / 4
                && y > centerY - halfWidth * belowScale
                && y < centerY + halfWidth * aboveScale;
    }


}
