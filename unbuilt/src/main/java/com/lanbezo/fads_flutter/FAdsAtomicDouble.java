/*
 * Wraps an AtomicLong holding a double's bit pattern, so reads and writes need no lock, and
 * serializes the value as a plain double. getValue and setValue convert between the two forms, and
 * the Number methods narrow the current value.
 */
package com.lanbezo.fads_flutter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

// A double that can be read and written atomically; the value is kept as raw long bits.
public class FAdsAtomicDouble extends Number implements Serializable {

    private static final long serialVersionUID = 0L;

    public transient AtomicLong bits;

    public FAdsAtomicDouble() {
        this(0.0d);
    }

    public FAdsAtomicDouble(double value) {
        this.bits = new AtomicLong(Double.doubleToRawLongBits(value));
    }

    /**
     * After defaultReadObject the transient bits field is null, so a new AtomicLong must exist
     * before setValue stores the double that was read.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {

        s.defaultReadObject();

        bits = new AtomicLong();

        setValue(s.readDouble());
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();

        s.writeDouble(getValue());
    }

    public final double getValue() {
        return Double.longBitsToDouble(bits.get());
    }

    public final void setValue(double value) {
        // Raw bits keep each NaN's exact pattern instead of folding it into one canonical NaN.
        long bits = Double.doubleToRawLongBits(value);
        this.bits.set(bits);
    }

    @Override
    public int intValue() {
        // Casts truncate toward zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
        return (int)getValue();
    }

    @Override
    public long longValue() {
        return (long)getValue();
    }

    @Override
    public float floatValue() {
        return (float)getValue();
    }

    @Override
    public double doubleValue() {
        return getValue();
    }

    @Override
    public String toString() {
        return Double.toString(getValue());
    }
}
