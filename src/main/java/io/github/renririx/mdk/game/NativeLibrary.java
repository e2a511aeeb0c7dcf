/*
 * Loads the shared libraries once per process; the native classes call load from their static
 * initializers.
 */
package io.github.renririx.mdk.game;

final class NativeLibrary {
    private static boolean loaded;

    private static final String[] LIBRARIES = {"main"};

    private NativeLibrary() {}

    /**
     * Synchronized so that classes initializing at the same time cannot both load. If loadLibrary
     * throws, loaded stays false and a later call tries again.
     */
    static synchronized void load() {
        if (loaded) return;
        for (var library : LIBRARIES)
            System.loadLibrary(library);
        loaded = true;
    }
}
