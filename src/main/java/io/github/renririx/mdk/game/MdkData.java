/*
 * Java handle to native game data plus its folder path. The constructor is private, so instances
 * come from the native factories at, imported and importFrom. The handle lives only as long as
 * this object, because finalize releases it on collection.
 */
package io.github.renririx.mdk.game;

import java.io.IOException;

public final class MdkData {
    private final long handle;
    private final String dir;

    static { NativeLibrary.load(); }

    private MdkData(long handle, String dir) {
        this.handle = handle;
        this.dir = dir;
    }

    public String dir() {
        return dir;
    }

    public static native MdkData at(String dir);

    public static native MdkData imported(String dir);

    // Releases the native handle on collection.
    @Override
    protected void finalize() throws Throwable {
        // The finally block still runs the superclass finalizer if release throws.
        try {
            release(handle);
        } finally {
            super.finalize();
        }
    }

    public static native String findIn(DataTree tree);

    public static native MdkData importFrom(
        DataTree tree, String folder, String destination, Progress progress) throws IOException;

    public static native int copyFolder(DataTree tree, String folder, String name, String to,
        Progress progress) throws IOException;

    private static native void release(long handle);
}
