/*
 * Holds a banner's width and height, set by the constructor, plus small and large preset
 * dimensions that default to 320x50 and 728x90. Every field is public, so callers can read or
 * change the values directly as well as through the accessors.
 */
package b;

public class FAdsBannerSize {
    public int width;
    public int height;

    /**
     * The presets are instance fields, so each object starts with these defaults, and changing one
     * object's preset leaves the others unchanged.
     */
    public int smallWidth = 320;
    public int smallHeight = 50;

    public int largeWidth = 728;
    public int largeHeight = 90;

    public int getSmallHeight() {
        return smallHeight;
    }

    public void setSmallHeight(int smallHeight) {
        this.smallHeight = smallHeight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getSmallWidth() {
        return smallWidth;
    }

    public void setSmallWidth(int smallWidth) {
        this.smallWidth = smallWidth;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public FAdsBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
