package com.almedex.admobmediation;

/**
 * Used to allow banner size customization
 */
public class FAdsV4BannerSize {

    /**
     * Creates a banner size
     * @param width banner width
     * @param height banner height
     */
    public FAdsV4BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the height of the banner
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the width of the banner
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * The max width and height stay 0 until set. No setter here checks for zero or negative sizes.
     */
    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    private int width;
    private int height;
    private int maxWidth;
    private int maxHeight;
}
