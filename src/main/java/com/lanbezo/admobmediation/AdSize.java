/*
 * Mutable holder for an ad's width and height plus a separate maximum width and height, each read
 * and changed through its own getter and setter with no range checks.
 */
package com.lanbezo.admobmediation;

public class AdSize {
    private int width;
    private int height;
    private int maxWidth;
    private int maxHeight;

    /**
     * Only width and height are set here; maxWidth and maxHeight stay 0 until their setters are
     * called.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getMaxWidth() {
        return maxWidth;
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

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

}
