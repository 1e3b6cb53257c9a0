/*
 * Keeps a double as its raw bit pattern in an AtomicLong, so each get or set of the value is one
 * atomic long read or write. Every Number conversion reads through getValue and then casts. Since
 * bits is transient, serialization writes the value as a plain double and rebuilds the AtomicLong
 * on read.
 */
package util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class AtomicDouble extends Number implements Serializable {

    private static final long serialVersionUID = 0L;

    public AtomicDouble(double value) {
        this.bits = new AtomicLong(Double.doubleToRawLongBits(value));
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();

        // defaultReadObject leaves the transient bits null, so it is created before setValue
        // writes to it.
        bits = new AtomicLong();
        setValue(s.readDouble());
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();

        s.writeDouble(getValue());
    }

    public transient AtomicLong bits;

    public final double getValue() {
        return Double.longBitsToDouble(bits.get());
    }

    @Override
    public double doubleValue() {
        return this.getValue();
    }

    public final void setValue(double newValue) {
        long next = Double.doubleToRawLongBits(newValue);
        bits.set(next);
    }

    @Override
    public float floatValue() {
        return (float) this.getValue();
    }

    @Override
    public int intValue() {
        return (int) this.getValue();
    }

    @Override
    public long longValue() {
        return (long) this.getValue();
    }

    @Override
    public String toString() {
        return Double.toString(this.getValue());
    }

}
