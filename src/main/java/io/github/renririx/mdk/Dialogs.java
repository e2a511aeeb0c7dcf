package io.github.renririx.mdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

/**
 * Talks to the user in alert boxes placed on the backdrop ([Backdrop.place]),
 * from a thread other than the UI thread: each call shows its box on the UI
 * thread and waits until it's answered.
 */
final class Dialogs {
    private Dialogs() {}

    /** A yes/no question whose answer is the flow's choice. */
    static Answer ask(Activity activity, Prompt prompt, String yes, String no) {
        CompletableFuture<Answer> future = new CompletableFuture<>();
        // Built and shown on the UI thread; the calling thread waits for a button.
        activity.runOnUiThread(() -> present(activity, build(activity, prompt.title)
                .setMessage(prompt.text)
                .setPositiveButton(yes, (dialog, which) -> future.complete(Answer.YES))
                .setNegativeButton(no, (dialog, which) -> future.complete(Answer.NO))));
        // On the UI thread this join would block the clicks that complete it, so callers must run
        // elsewhere.
        return future.join();
    }

    /** A message the user dismisses before the flow moves on. */
    static void tell(Activity activity, Prompt prompt) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> present(activity, build(activity, prompt.title)
                .setMessage(prompt.text)
                .setPositiveButton("OK", (dialog, which) -> future.complete(null))));
        future.join();
    }

    /** Shows a progress box for off-thread work and returns its client. */
    static ProgressBox show(Activity activity, String title, String caption) {
        CompletableFuture<ProgressBox> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            View view = activity.getLayoutInflater().inflate(R.layout.progress, null);
            ((TextView) view.findViewById(R.id.progress_label)).setText(caption);
            AlertDialog dialog = present(activity, build(activity, title)
                    .setView(view));
            // Returned only once the box exists, so updates always have a target.
            future.complete(new ProgressBox(activity, dialog, view));
        });
        return future.join();
    }

    private static AlertDialog.Builder build(Activity activity, String title) {
        return new AlertDialog.Builder(activity, R.style.MdkDialog)
                .setTitle(title)
                .setCancelable(false);
    }

    private static AlertDialog present(Activity activity, AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        // Placed after show(); without a backdrop, place() leaves the dialog where it is.
        Backdrop.place(activity, dialog);
        return dialog;
    }
}
