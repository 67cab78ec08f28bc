// Stand-in for the Android system opening the screen: under Robolectric, VideoActivity gets a VIEW intent
// for -Dlink, settles (play offered, a dialog other than the spinner, or a minute), then what it shows
// is printed and saved to target/screen.png.
package stub;

import static com.j.android.ezt.VideoActivityTest.playOffered;
import static com.j.android.ezt.VideoActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Toolbar;

import com.j.android.ezt.VideoActivity;
import com.jhp.a.ts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenHost {
    @Test
    public void open() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        // Unlike the Android system, which delivers the intent and runs the activity lifecycle
        // asynchronously, setup() here drives create, start, post-create, resume and visibility
        // synchronously on the test thread before it returns.
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        String dialogs = "";
        boolean settled = false;
        for (int i = 0; i < 600 && !playOffered(a) && !settled; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            dialogs = "";
            for (Fragment f : a.getFragmentManager().getFragments()) {
                Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (d != null) {
                    dialogs += text(d.getWindow().getDecorView());
                    settled |= !"spinner_progress".equals(f.getTag());
                }
            }
        }
        System.out.println("title: " + ((Toolbar) a.findViewById(R.id.toolbar)).getTitle()
                + "\nplay offered: " + playOffered(a)
                + "\ndialog: " + (dialogs.isEmpty() ? "none" : dialogs.trim().replace('\n', ' '))
                + "\nfinishing: " + a.isFinishing());
        View screen = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
