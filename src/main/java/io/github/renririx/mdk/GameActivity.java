/*
 * Launches the SDL-based game with its settings carried in the starting intent. intentFor packs
 * the data folder, user folder, level and options into extras, SDL calls getArguments to turn them
 * back into an argument array, and onDestroy reads the options extra again to decide whether to
 * end the process. Both sides share the same extra keys, so renaming one breaks the round trip.
 */
package io.github.renririx.mdk;

import android.content.Context;
import android.content.Intent;

import org.libsdl.app.SDLActivity;

// Activity that runs MDK, passing the data and user folders, level and options as arguments.
public class GameActivity extends SDLActivity {
    private static final String DATA_EXTRA = "data";
    private static final String USER_EXTRA = "user";
    private static final String LEVEL_EXTRA = "level";
    private static final String OPTIONS_EXTRA = "options";

    /**
     * The data folder comes from the MdkData directory of the given files.
     */
    static Intent intentFor(Context context, GameFiles files, int level, String options) {
        return new Intent().setClass(context, GameActivity.class)
            .putExtra(DATA_EXTRA, files.data.dir())
            .putExtra(USER_EXTRA, files.userFolder)
            .putExtra(LEVEL_EXTRA, level)
            .putExtra(OPTIONS_EXTRA, options);
    }

    @Override
    protected String[] getLibraries() {
        // SDL loads native libraries by these names; "main" is also the name NativeLibrary loads.
        return new String[] { "main" };
    }

    @Override
    protected String[] getArguments() {
        var data = getIntent().getStringExtra(DATA_EXTRA);
        var user = getIntent().getStringExtra(USER_EXTRA);
        var level = getIntent().getIntExtra(LEVEL_EXTRA, 0);
        var options = getIntent().getStringExtra(OPTIONS_EXTRA);
        // The order is positional: data, user, level, options. Missing strings become empty so the
        // array never holds null, and a missing level becomes "0".
        return new String[] {
            data == null ? "" : data,
            user == null ? "" : user,
            Integer.toString(level),
            options == null ? "" : options,
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When options were passed, leaving the activity ends the process.
        if (getIntent().getStringExtra(OPTIONS_EXTRA) != null) {
            System.exit(0);
        }
    }
}
