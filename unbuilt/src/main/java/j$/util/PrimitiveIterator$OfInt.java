/*
 * Int-specialized iterator contract over N: nextInt yields primitives, next_2 a boxed Integer,
 * with IntConsumer and Consumer forEachRemaining overloads.
 */
package j$.util;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public interface PrimitiveIterator$OfInt extends N {
    void forEachRemaining(IntConsumer intConsumer);

    @Override
    void forEachRemaining(Consumer<? super Integer> consumer);

    Integer next_2();

    int nextInt();
}
