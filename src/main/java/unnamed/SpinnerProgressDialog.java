/*
 * A DialogFragment around a ProgressDialog. The title resource and the stop label go into the
 * arguments, while the message and the listener are fields. setMessage updates the field and, once
 * the dialog exists, its shown text. The listener hears of the stop button and of every dismissal.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

// A spinner with a title, a message that may change, and a stop button when its text is not empty.
public class SpinnerProgressDialog extends DialogFragment {
    private ProgressListener listener;
    private String message;

    public interface ProgressListener {
        void onDialogCancelled(DialogInterface dialog);

        void onDialogDismissed(DialogInterface dialog);
    }

    public static SpinnerProgressDialog newInstance(int title, String message, int progress, boolean horizontal,
                                                    boolean indeterminate, String stopText, ProgressListener listener) {
        SpinnerProgressDialog dialog = new SpinnerProgressDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("stop", stopText);
        dialog.setArguments(args);
        dialog.message = message;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getInt("title"));
        dialog.setMessage(message);
        String stop = getArguments().getString("stop");
        // stopText must not be null, because isEmpty is called on it; an empty label means no stop
        // button.
        if (!stop.isEmpty()) {
            // Pressing stop reports a cancel first. The button then dismisses the dialog, so
            // onDismiss reports a dismissal as well.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, stop, (d, which) -> listener.onDialogCancelled(d));
        }
        return dialog;
    }

    public void setMessage(String message) {
        this.message = message;
        // Before onCreateDialog has run there is no dialog, and the field supplies the text when
        // it is built.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDialogDismissed(dialog);
    }
}
