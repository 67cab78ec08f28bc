package com.j.android.ezt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jhp.a.ts.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.Backend;
import unnamed.MagnetUtils;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    static Backend backend;
    static File root;
    static String one, two;

    // The screen, counting its finish() calls: the app check already finishes it in onCreate.
    public static class Screen extends VideoActivity {
        int finishes;

        @Override
        public void finish() {
            finishes++;
            super.finish();
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend != null) {
            return;
        }
        root = Files.createTempDirectory("backend").toFile();
        ImageIO.write(new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB), "png", new File(root, "poster.png"));
        backend = new Backend(root).start();
        one = backend.seed(folder("one", "movie.mp4"));
        two = backend.seed(folder("two", "a.mp4", "b.mkv", "c.vob", "notes.txt"));
        backend.records.add("1111111111111111111111111111111111111111", new JsonParser().parse("{name:'known.mkv',id:'7',category1:'Video',seeds:3,"
                + "movieInfo:{Title:'Known Movie',Poster:'http://127.0.0.1:8321/files/poster.png',imdbRating:'7.5',Runtime:'90 min',Plot:'A plot.'},"
                + "metaInfo:{torrentName:'known.mkv',fileList:[{path:'known.mkv',index:0,size:9}]}}"));
        backend.records.add("2222222222222222222222222222222222222222", new JsonParser().parse("{name:'book',category1:'Ebook'}"));
        backend.records.add(MagnetUtils.getInfoHash(one), new JsonParser().parse("{name:'one',category1:'video'}"));
    }

    static File folder(String name, String... files) throws Exception {
        File folder = new File(root, "seed/" + name);
        folder.mkdirs();
        for (String file : files) {
            byte[] data = new byte[4 << 20];
            new Random(file.hashCode()).nextBytes(data);
            Files.write(new File(folder, file).toPath(), data);
        }
        return folder;
    }

    static Screen open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(Screen.class, intent).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean playOffered(VideoActivity a) {
        return a.findViewById(R.id.play_button).getVisibility() == View.VISIBLE;
    }

    static AlertDialog dialog(VideoActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    // The intent the screen opened a player with (request 42), or null.
    static Intent launched(VideoActivity a) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode == 42) {
                return r.intent;
            }
        }
        return null;
    }

    // The texts a view shows, each followed by a new line.
    static String text(View view) {
        if (view instanceof ViewGroup) {
            String text = "";
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += text(((ViewGroup) view).getChildAt(i));
            }
            return text;
        }
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "\n" : "";
    }

    static String toolbarTitle(VideoActivity a) {
        return ((android.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void knownMagnetShowsTitlePosterAndPlay() throws Exception {
        Screen a = open("magnet:?xt=urn:btih:1111111111111111111111111111111111111111&dn=known");
        waitFor(() -> playOffered(a));
        assertEquals("Known Movie", toolbarTitle(a));
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.poster)).getDrawable());
    }

    @Test
    public void otherCategoryShowsUnsupportedDialogWhoseOkCloses() throws Exception {
        Screen a = open("magnet:?xt=urn:btih:2222222222222222222222222222222222222222");
        waitFor(() -> dialog(a, "TAG_UNSUPPORTED_DIALOG") != null);
        int finishes = a.finishes;
        dialog(a, "TAG_UNSUPPORTED_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(finishes + 1, a.finishes);
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeOpensTheDarkThemeAndTheAppCheckFinishes() {
        VideoActivity activity = open("magnet:?xt=urn:btih:abc");
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playOneVideoBuffersThenOpensThePlayerOnTheFile() throws Exception {
        Screen a = open("file://" + root + "/one.torrent");
        waitFor(() -> playOffered(a));
        a.findViewById(R.id.play_button).performClick();
        List<String> texts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Intent chooser = null;
        for (int i = 0; i < 60000 && (chooser = launched(a)) == null; i++) {
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
            AlertDialog spinner = dialog(a, "spinner_progress");
            if (spinner != null) {
                texts.add(text(spinner.getWindow().getDecorView()));
            }
        }
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("(?s).*Buffering \\d+% at [\\d.]+ \\w*B/s \\(1 seeds\\).*")));
        Thread.sleep(1000);
        assertNull("a second player", launched(a));
        Intent player = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Robolectric.setupContentProvider(android.support.v4.content.FileProvider.class, "com.jhp.a.ts.provider");
        try (InputStream in = a.getContentResolver().openInputStream(player.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(root, "seed/one/movie.mp4").toPath()), in.readAllBytes());
        }
    }
}
