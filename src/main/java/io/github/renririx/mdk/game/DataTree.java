/*
 * Source of game files addressed by relative paths, listed with list and read with open. Instances
 * are handed to MdkData's native search, import and copy calls.
 */
package io.github.renririx.mdk.game;

import java.io.IOException;
import java.io.InputStream;

public interface DataTree {
    DataEntry[] list(String relative);

    InputStream open(String relative) throws IOException;
}
