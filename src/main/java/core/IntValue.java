/*
 * Declares a readable and writable int holder, implemented by MutableIntValue.
 */
package core;

public interface IntValue {
    int getValue();
    void setValue(int value);

}
