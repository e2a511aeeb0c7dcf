/*
 * Pairs game data with a user folder path so GameActivity.intentFor can read both fields directly.
 */
package io.github.renririx.mdk;

import io.github.renririx.mdk.game.MdkData;

final class GameFiles {
    final MdkData data;
    final String userFolder;

    GameFiles(MdkData data, String userFolder) {
        this.data = data;
        this.userFolder = userFolder;
    }
}
