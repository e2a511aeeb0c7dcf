/*
 * Kind of storage plan. Native code returns it as an index into this order, so the order must
 * match.
 */
package io.github.renririx.mdk.game;

public enum StorageKind {
    IN_PLACE,
    COPIED,
    LOST,
    ASK_ACCESS,
    COPY_FLOW
}
