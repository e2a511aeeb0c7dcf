// Stand-in for SDL's Java side (no registry serves it): the game engine behind it is not part of the
// project, so this activity loads the libraries and logs the game's command line in place of
// running the game.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The native libraries to load, the game's last. */
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    /** The game's command line. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDL.context = this;
        // Each library is loaded with System.loadLibrary directly, unlike the real SDLActivity,
        // which loads them through SDL.loadLibrary.
        for (String library : getLibraries())
            System.loadLibrary(library);
        Log.i(TAG, "Running the game with " + Arrays.toString(getArguments()));
    }
}
