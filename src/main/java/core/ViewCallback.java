/*
 * Declares two callbacks: one for a new float width and height, one for string data.
 */
package core;

public interface ViewCallback {
    void onSizeChanged(float width, float height);

    void onMessage(String data);
}
