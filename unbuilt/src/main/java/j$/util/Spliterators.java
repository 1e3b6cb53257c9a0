/*
 * Static factories for spliterators and iterators. Four shared instances built once at class load
 * are returned by e, c, d and b, so repeated calls give the same object. The array factories check
 * the origin..fence range with a before constructing. The adapter methods reject a null argument
 * with Objects.requireNonNull before wrapping it.
 */
package j$.util;

import java.util.Iterator;

public final class Spliterators {
    private static final T d = new j0();
    private static final Spliterator.OfInt b = new k0();
    private static final Y c = new l0();
    private static final Spliterator a = new m0();

    public static Spliterator e() {
        return a;
    }

    public static Spliterator.OfInt c() {
        return b;
    }

    public static Y d() {
        return c;
    }

    public static T b() {
        return d;
    }

    public static Spliterator l(Object[] array, int origin, int fence) {
        a(Objects.requireNonNull(array).length, origin, fence);
        // 1040 is the fixed flag value passed by the Object, long and double array forms; only the
        // int[] form takes flags from the caller.
        return new h0(array, origin, fence, 1040);
    }

    public static Spliterator.OfInt spliterator(int[] array, int origin, int fence, int flags) {
        a(((int[]) Objects.requireNonNull(array)).length, origin, fence);
        return new n0(array, origin, fence, flags);
    }

    public static Y k(long[] array, int origin, int fence) {
        a(((long[]) Objects.requireNonNull(array)).length, origin, fence);
        return new q0(array, origin, fence, 1040);
    }

    public static T j(double[] array, int origin, int fence) {
        a(((double[]) Objects.requireNonNull(array)).length, origin, fence);
        return new i0(array, origin, fence, 1040);
    }

    // Checks that origin..fence is a valid range within an array of the given length.
    private static void a(int arrayLength, int origin, int fence) {
        // Checks run in this order, so origin -1 with fence -2 reports origin(-1) > fence(-2)
        // rather than the negative origin. An empty range such as origin 5, fence 5 on a length-5
        // array passes, while fence 7 on that array throws with index 7.
        if (origin > fence) {
            throw new ArrayIndexOutOfBoundsException("origin(" + origin + ") > fence(" + fence + ")");
        } else if (origin < 0) {
            throw new ArrayIndexOutOfBoundsException(origin);
        } else if (fence > arrayLength) {
            throw new ArrayIndexOutOfBoundsException(fence);
        }
    }

    public static <T> Spliterator<T> spliterator(java.util.Collection<? extends T> collection, int flags) {
        return new p0(Objects.requireNonNull(collection), flags);
    }

    /**
     * The same p0 type serves both a Collection and an Iterator source, selected by constructor
     * overload.
     */
    public static <T> Spliterator<T> spliteratorUnknownSize(Iterator<? extends T> it, int flags) {
        return new p0(Objects.requireNonNull(it), flags);
    }

    public static Spliterator.OfInt spliteratorUnknownSize(PrimitiveIterator$OfInt iterator, int flags) {
        return new o0(Objects.requireNonNull(iterator), flags);
    }

    public static Iterator i(Spliterator spliterator) {
        Objects.requireNonNull(spliterator);
        return new d0(spliterator);
    }

    public static PrimitiveIterator$OfInt g(Spliterator.OfInt intSpliterator) {
        Objects.requireNonNull(intSpliterator);
        return new e0(intSpliterator);
    }

    public static PrimitiveIterator$OfLong h(Y longSpliterator) {
        Objects.requireNonNull(longSpliterator);
        return new f0(longSpliterator);
    }

    public static PrimitiveIterator$OfDouble f(T doubleSpliterator) {
        Objects.requireNonNull(doubleSpliterator);
        return new g0(doubleSpliterator);
    }
}
