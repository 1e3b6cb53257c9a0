/*
 * Declares a single callback that receives a message string to show.
 */
package core;

public interface MessageHandler {
    void showMessage(String message);
}
