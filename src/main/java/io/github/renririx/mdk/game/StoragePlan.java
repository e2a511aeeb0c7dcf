/*
 * Built by native code through the private constructor. The int kind indexes StorageKind, and an
 * out-of-range value throws ArrayIndexOutOfBoundsException.
 */
package io.github.renririx.mdk.game;

public final class StoragePlan {
    public final StorageKind kind;
    public final MdkData data;

    private StoragePlan(int kind, MdkData data) {
        this.kind = StorageKind.values()[kind];
        this.data = data;
    }
}
