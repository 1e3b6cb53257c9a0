/*
 * Stores the int in a public field, so callers may bypass the accessors.
 */
package core;

public final class MutableIntValue implements IntValue {
    public int value;

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }
}
