/*
 * Callback for native import and copy work that reports done out of total.
 */
package io.github.renririx.mdk.game;

public interface Progress {
    void update(int done, int total);
}
