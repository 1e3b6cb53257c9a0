/*
 * Static forms of the forEachRemaining bodies for PrimitiveIterator$OfInt, each taking the
 * iterator as its first argument. The Object and Consumer overloads route IntConsumer actions to
 * the iterator's IntConsumer overload. The IntConsumer form drains the iterator by calling nextInt
 * until hasNext is false.
 */
package j$.util;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class PrimitiveIterator$OfInt$_CC {
    public static void $default$forEachRemaining(PrimitiveIterator$OfInt iterator, Object obj) {
        iterator.forEachRemaining((IntConsumer) obj);
    }

    public static void $default$forEachRemaining(PrimitiveIterator$OfInt iterator, IntConsumer intConsumer) {
        Objects.requireNonNull(intConsumer);
        while (iterator.hasNext()) {
            intConsumer.accept(iterator.nextInt());
        }
    }

    public static void $default$forEachRemaining(PrimitiveIterator$OfInt iterator, Consumer consumer) {
        // A Consumer that is also an IntConsumer is passed straight through; any other Consumer is
        // wrapped in an H first.
        if (consumer instanceof IntConsumer) {
            iterator.forEachRemaining((IntConsumer) consumer);
        } else {
            Objects.requireNonNull(consumer);
            if (s0.a) {
                s0.a(iterator.getClass(), "{0} calling PrimitiveIterator.OfInt.forEachRemainingInt(action::accept)");
                throw null;
            }
            Objects.requireNonNull(consumer);
            iterator.forEachRemaining(new H(consumer));
        }
    }
}
