/*
 * Wraps an already-built dialog and its content view. Worker threads call update as often as
 * needed and close once, and every call is posted to the activity's UI thread. The view must
 * contain the three ids looked up in the constructor.
 */
package io.github.renririx.mdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

// A progress dialog that can be updated and closed from any thread.
final class ProgressBox {
    private final Activity activity;
    private final AlertDialog dialog;
    private final TextView label;
    private final ProgressBar bar;
    private final TextView count;

    ProgressBox(Activity activity, AlertDialog dialog, View view) {
        this.activity = activity;
        this.dialog = dialog;
        label = view.findViewById(R.id.progress_label);
        bar = view.findViewById(R.id.progress_bar);
        count = view.findViewById(R.id.progress_count);
    }

    /**
     * The first call takes the bar out of indeterminate mode; for example done 3 and total 10
     * shows "3 of 10". Max is set before progress so the new value is not clamped to an older max.
     */
    void update(String caption, int done, int total) {
        activity.runOnUiThread(() -> {
            label.setText(caption);
            bar.setIndeterminate(false);
            bar.setMax(total);
            bar.setProgress(done);
            count.setText(done + " of " + total);
        });
    }

    void close() {
        activity.runOnUiThread(dialog::dismiss);
    }
}
