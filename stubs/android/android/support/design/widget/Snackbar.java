// Stand-in for the Android design library's Snackbar (not served here): shows its text at the
// bottom of the given layout for its time.
package android.support.design.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_LONG = 2750;
    private final ViewGroup parent;
    private final TextView view;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new TextView(parent.getContext());
        view.setText(text);
        view.setPadding(48, 36, 48, 36);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(0xFF323232);
    }

    public static Snackbar make(View parent, CharSequence text, int duration) {
        // The design library walks up from this view to a suitable parent, while this stub adds to
        // the given view itself.
        return new Snackbar((ViewGroup) parent, text, duration);
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        parent.postDelayed(() -> parent.removeView(view), duration);
    }
}
