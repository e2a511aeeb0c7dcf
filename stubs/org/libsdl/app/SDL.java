// Stand-in for SDL's Java side (no registry serves it): only what the launcher calls.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    static Context context;

    /** The context of the running SDLActivity. */
    public static Context getContext() {
        return context;
    }
}
