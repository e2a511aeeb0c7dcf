/*
 * Native path helpers: primaryRoot derives a root from a folder path, and resolve combines an
 * authority and document id with that root.
 */
package io.github.renririx.mdk.game;

public final class TreePaths {
    static { NativeLibrary.load(); }

    private TreePaths() {}

    public static native String primaryRoot(String folderPath);

    public static native String resolve(String authority, String documentId, String primaryRoot);
}
