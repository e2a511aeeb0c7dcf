/*
 * Access state of a storage folder. StorageChoice.plan sends it to native code by ordinal, so its
 * order matters.
 */
package io.github.renririx.mdk.game;

public enum FolderAccess {GRANTED, ASKABLE, UNAVAILABLE}
