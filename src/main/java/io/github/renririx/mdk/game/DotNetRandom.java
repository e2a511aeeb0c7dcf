/*
 * Owns a native generator handle: the constructor creates it from a seed, next and nextSingle draw
 * values from it, and close releases it. Use it with try-with-resources; after close the handle
 * field is 0.
 */
package io.github.renririx.mdk.game;

// A random number generator backed by a native instance.
public final class DotNetRandom implements AutoCloseable {
    static { NativeLibrary.load(); }

    private long handle;

    public DotNetRandom(int seed) {
        handle = create(seed);
    }

    public float nextSingle() {
        return nextSingle(handle);
    }

    public int next(int bound) {
        return next(handle, bound);
    }

    @Override
    public void close() {
        release(handle);
        handle = 0;
    }

    private static native long create(int seed);
    private static native int next(long handle, int bound);
    private static native float nextSingle(long handle);
    private static native void release(long handle);
}
