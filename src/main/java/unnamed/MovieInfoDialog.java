/*
 * A BaseAlertDialog with one OK button in the neutral slot and no message. The rating, the extra
 * line and the plot are added to the same arguments bundle and written into the custom layout's
 * text views after the base class has inflated it.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.jhp.a.ts.R;

// A movie's details: its title, then its rating, its "year, duration, category" line and its plot.
public class MovieInfoDialog extends BaseAlertDialog {
    public static MovieInfoDialog newInstance(String title, String rating, String extraInfo, String plot,
                                              int layout, Object listener) {
        MovieInfoDialog dialog = init(new MovieInfoDialog(), title, null, layout, null, null, "OK", listener);
        dialog.getArguments().putString("rating", rating);
        dialog.getArguments().putString("extra", extraInfo);
        dialog.getArguments().putString("plot", plot);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class inflates the layout into view here, so it must run first. The layout must
        // be non-zero and hold all three text views.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        ((TextView) view.findViewById(R.id.movie_rating)).setText("IMDb " + getArguments().getString("rating"));
        ((TextView) view.findViewById(R.id.movie_extra_info)).setText(getArguments().getString("extra"));
        ((TextView) view.findViewById(R.id.movie_plot)).setText(getArguments().getString("plot"));
        return dialog;
    }
}
