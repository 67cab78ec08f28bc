/*
 * A DialogFragment whose title, message, layout and button labels live in its arguments bundle,
 * set by init, while the listener is a plain field. onCreateDialog builds an AlertDialog from that
 * bundle. Once the dialog is shown, each labeled button gets a click handler that goes through
 * onButtonClicked, so the dialog closes only after the listener has run. Subclasses reuse init and
 * read the inflated view.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

// An alert with a title, a message or a layout, and up to three buttons. The listener hears of the
// buttons when it is an OnButtonClickListener, and of the shown dialog when it is an OnDialogShowListener.
public class BaseAlertDialog extends DialogFragment {
    protected View view;
    /**
     * Not stored in the bundle, so a fragment the system recreates from its arguments has a null
     * listener and reports nothing.
     */
    private Object listener;

    public interface OnButtonClickListener {
        void onPositiveClicked(View v);

        void onNegativeClicked(View v);

        void onNeutralClicked(View v);
    }

    public interface OnDialogShowListener {
        void onAlertShown(AlertDialog dialog);
    }

    public static BaseAlertDialog newInstance(String title, String message, int layout, String positive,
                                              String negative, String neutral, Object listener) {
        return init(new BaseAlertDialog(), title, message, layout, positive, negative, neutral, listener);
    }

    /**
     * Generic so that subclasses such as MovieInfoDialog get their own type back; the cast is
     * needed to reach the private field through a T.
     */
    protected static <T extends BaseAlertDialog> T init(T dialog, String title, String message, int layout,
                                                        String positive, String negative, String neutral, Object listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("layout", layout);
        // Null labels keep their place, so positions 0, 1 and 2 always mean positive, negative and
        // neutral.
        args.putStringArray("buttons", new String[]{positive, negative, neutral});
        dialog.setArguments(args);
        ((BaseAlertDialog) dialog).listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog dialog = new AlertDialog(getActivity());
        dialog.setTitle(args.getString("title"));
        dialog.setMessage(args.getString("message"));
        // A layout id of 0 means no custom view, and view stays null.
        if (args.getInt("layout") != 0) {
            view = getActivity().getLayoutInflater().inflate(args.getInt("layout"), null);
            dialog.setView(view);
        }
        String[] buttons = args.getStringArray("buttons");
        for (int i = 0; i < 3; i++) {
            if (buttons[i] != null) {
                // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are -1, -2 and -3.
                dialog.setButton(-1 - i, buttons[i], (DialogInterface.OnClickListener) null);
            }
        }
        dialog.setOnShowListener(d -> {
            for (int i = 0; i < 3; i++) {
                final int button = i;
                if (buttons[i] != null) {
                    // getButton returns the button only after the dialog is shown, which is why
                    // the handlers are attached here. The view's own listener replaces the
                    // automatic dismiss that AlertDialog attaches to its buttons.
                    dialog.getButton(-1 - i).setOnClickListener(v -> onButtonClicked(button, v));
                }
            }
            if (listener instanceof OnDialogShowListener) {
                ((OnDialogShowListener) listener).onAlertShown(dialog);
            }
        });
        return dialog;
    }

    // The listener hears of the button while this dialog is still added; then the dialog closes.
    private void onButtonClicked(int button, View v) {
        if (listener instanceof OnButtonClickListener) {
            OnButtonClickListener l = (OnButtonClickListener) listener;
            if (button == 0) {
                l.onPositiveClicked(v);
            } else if (button == 1) {
                l.onNegativeClicked(v);
            } else {
                l.onNeutralClicked(v);
            }
        }
        dismiss();
    }
}
