// Stand-in for an outside library that no registry serves: it shows nothing.
package org.apkvision.port135339;

import android.app.Activity;

public final class Entry {
    private Entry() {}

    public static void show(Activity activity) {}
}
