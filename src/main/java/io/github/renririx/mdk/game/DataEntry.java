/*
 * One listing result from a DataTree: a name, a kind of FILE or FOLDER, and a size, or
 * UNKNOWN_SIZE (-1) when the size is not known. The fields are package-private and read only
 * within this package.
 */
package io.github.renririx.mdk.game;

public final class DataEntry {
    public static final int FILE = 0;
    public static final int FOLDER = 1;
    public static final long UNKNOWN_SIZE = -1;

    final String name;
    final int kind;
    final long size;

    public DataEntry(String name, int kind, long size) {
        this.name = name;
        this.kind = kind;
        this.size = size;
    }
}
