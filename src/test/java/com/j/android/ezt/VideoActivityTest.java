/*
 * Drives VideoActivity end to end under Robolectric against a local Backend that serves the app's
 * HTTP API and files, a UDP tracker and a seeder. startBackend runs once, seeding two folders and
 * recording movie records by info hash. Each test opens a Screen on a link, then pumps the main
 * looper with waitFor or play until the screen offers play, shows a dialog or starts a player.
 * Helpers find dialogs by fragment tag, flatten the visible texts of a view tree, and read
 * streamed files back through FileProvider to compare them with the seeded bytes.
 */
package com.j.android.ezt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonParser;
import com.jhp.a.ts.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.Backend;
import unnamed.AppHelper;
import unnamed.MagnetUtils;
import unnamed.TrackingHelper;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Recorded in startBackend with both movieInfo and metaInfo, so the back end can answer it in
     * full.
     */
    static final String KNOWN = "magnet:?xt=urn:btih:1111111111111111111111111111111111111111";
    static Backend backend;
    static File root;
    /**
     * Magnet link of the seeded folder "one", set by startBackend.
     */
    static String one;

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
        // The backend is static and binds fixed ports, so a second start in the same JVM would
        // fail to bind; later calls reuse the running one.
        if (backend != null) {
            return;
        }
        root = Files.createTempDirectory("backend").toFile();
        // Served as /files/poster.png, the URL in the known record's Poster.
        ImageIO.write(new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB), "png", new File(root, "poster.png"));
        backend = new Backend(root).start();
        one = backend.seed(folder("one", "movie.mp4"));
        // The list test expects only the three video names, not notes.txt.
        backend.seed(folder("two", "a.mp4", "b.mkv", "c.vob", "notes.txt"));
        record(MagnetUtils.getInfoHash(KNOWN), "{name:'known',category1:'Video',movieInfo:{Title:'Known Movie',"
                + "Poster:'http://127.0.0.1:8321/files/poster.png',imdbRating:'7.5',Runtime:'90 min',Plot:'A plot.'},"
                + "metaInfo:{fileList:[{path:'known.mkv',index:0,size:9}]}}");
        // A category other than video, for the unsupported-category dialog.
        record("2222222222222222222222222222222222222222", "{name:'book',category1:'Ebook'}");
        // No metaInfo here, so the test expects the file list to come from the swarm and be posted
        // back to /movie/meta.
        record(MagnetUtils.getInfoHash(one), "{name:'one',category1:'video'}");
    }

    static void record(String hash, String json) {
        // JsonParser parses leniently, which is why the records can use single quotes and unquoted
        // names; /movie/info looks the key up in lower case.
        backend.records.add(hash, new JsonParser().parse(json));
    }

    static File folder(String name, String... files) throws Exception {
        File folder = new File(root, "seed/" + name);
        folder.mkdirs();
        for (String file : files) {
            // 4 << 20 = 4,194,304 random bytes per file, seeded by the file name's hashCode, so
            // every run writes the same content.
            byte[] data = new byte[4 << 20];
            new Random(file.hashCode()).nextBytes(data);
            Files.write(new File(folder, file).toPath(), data);
        }
        return folder;
    }

    public static Screen open(String link) {
        // setup() takes the activity through create, start and resume, with the link as the data
        // of an ACTION_VIEW intent.
        return Robolectric.buildActivity(Screen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of a 50 ms sleep, about a minute. Each round runs the main looper so
        // that results posted by background threads get handled.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    public static boolean playOffered(VideoActivity a) {
        return a.findViewById(R.id.play_button).getVisibility() == View.VISIBLE;
    }

    public static AlertDialog dialog(VideoActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag; the cast fails if its dialog is not an AlertDialog.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    // The texts a view shows, each followed by a new line.
    public static String text(View view) {
        // Hidden views add nothing. Dialog buttons are TextViews too, hence the "OK" at the end of
        // the movie info text.
        String text = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "\n" : "";
        // Children are visited depth first in order, so a list of three rows gives
        // "a.mp4\nb.mkv\nc.vob\n".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps play if offered and runs the screen until it opens a player (request 42); returns that intent.
    static Intent play(VideoActivity a, List<String> spinnerTexts) throws InterruptedException {
        if (playOffered(a)) {
            a.findViewById(R.id.play_button).performClick();
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time so the spinner's text can be sampled between tasks, for about
        // 60000 rounds before giving up with null.
        for (int i = 0; i < 60000; i++) {
            // Every started-for-result intent is consumed here, and one with another request code
            // is dropped.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                if (r.requestCode == 42) {
                    return r.intent;
                }
            }
            if (looper.isIdle()) {
                // When the looper is idle, this gives background threads time to post more work.
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
            AlertDialog spinner = dialog(a, "spinner_progress");
            if (spinner != null) {
                spinnerTexts.add(text(spinner.getWindow().getDecorView()));
            }
        }
        return null;
    }

    static byte[] read(VideoActivity a, Uri uri) throws Exception {
        // Registers the FileProvider stub under the app's authority so the content resolver can
        // open the uri.
        Robolectric.setupContentProvider(FileProvider.class, "com.jhp.a.ts.provider");
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static byte[] seeded(String path) throws Exception {
        return Files.readAllBytes(new File(root, "seed/" + path).toPath());
    }

    @Test
    public void knownMagnetShowsTitlePosterAndPlay() throws Exception {
        Screen a = open(KNOWN);
        waitFor(() -> playOffered(a));
        assertEquals("Known Movie", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertTrue(((ImageView) a.findViewById(R.id.poster)).getDrawable() != null);
    }

    @Test
    public void unknownMagnetIsFetchedFromTheSwarmAndItsMetadataComesBackFromTheBackEnd() throws Exception {
        Screen first = open(one);
        waitFor(() -> playOffered(first));
        // The first screen is expected to post the swarm's metadata to /movie/meta, and Backend
        // then merges it into its /movie/info answers.
        waitFor(() -> backend.metas.containsKey(MagnetUtils.getInfoHash(one)));
        Screen again = open(one);
        waitFor(() -> playOffered(again));
        // Read by reflection: the second screen should start no torrent fetch, because its
        // metadata now comes from the back end.
        java.lang.reflect.Field fetch = VideoActivity.class.getDeclaredField("torrentFetchTask");
        fetch.setAccessible(true);
        assertNull(fetch.get(again));
    }

    @Test
    public void httpTorrentIsFetchedAndParsed() throws Exception {
        // Backend serves this file from its root, where seed wrote two.torrent.
        Screen a = open("http://127.0.0.1:8321/files/two.torrent");
        waitFor(() -> playOffered(a));
    }

    @Test
    public void unfetchableLinkAndOtherCategoryShowDialogsWhoseOkCloses() throws Exception {
        // A link that gets a 404 and a record whose category is Ebook; the wait accepts either the
        // error dialog or the unsupported one.
        for (String link : new String[]{"http://127.0.0.1:8321/files/none.torrent", "magnet:?xt=urn:btih:2222222222222222222222222222222222222222"}) {
            Screen a = open(link);
            waitFor(() -> dialog(a, "TAG_ERROR_DIALOG") != null || dialog(a, "TAG_UNSUPPORTED_DIALOG") != null);
            // Counted just before the click, since the screen may already have called finish in
            // onCreate.
            int finishes = a.finishes;
            AlertDialog d = dialog(a, "TAG_ERROR_DIALOG");
            click(d != null ? d : dialog(a, "TAG_UNSUPPORTED_DIALOG"), AlertDialog.BUTTON_POSITIVE);
            assertEquals(finishes + 1, a.finishes);
        }
    }

    @Test
    public void playOneVideoBuffersThenOpensOnePlayerOnTheFile() throws Exception {
        Screen a = open("file://" + root + "/one.torrent");
        waitFor(() -> playOffered(a));
        List<String> texts = new ArrayList<>();
        Intent chooser = play(a, texts);
        // (?s) lets .* cross the new lines of the flattened spinner text, and "1 seeds" matches
        // the single Backend seeder.
        assertTrue(texts.stream().anyMatch(t -> t.matches("(?s).*Buffering \\d+% at [\\d.]+ \\w*B/s \\(1 seeds\\).*")));
        // Waits and drains the looper again to check that no second player follows the first.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a second player", shadowOf(a).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the player intent, whose data uri must read back the seeded file byte
        // for byte.
        assertArrayEquals(seeded("one/movie.mp4"), read(a, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData()));
    }

    @Test
    public void severalVideosAreListedAndThePickedOneStreamsButVobIsRefused() throws Exception {
        Screen a = open("file://" + root + "/two.torrent");
        waitFor(() -> playOffered(a));
        a.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) dialog(a, "TAG_VIDEO_FILES_DIALOG").findViewById(R.id.file_list);
        assertEquals("a.mp4\nb.mkv\nc.vob\n", text(list));
        // Position 2 is c.vob; getView builds a fresh row whose click listener ItemHolder has set.
        list.getAdapter().getView(2, null, list).performClick();
        waitFor(() -> dialog(a, "TAG_UNSUPPORTED_DIALOG") != null);
        // Refusing the vob must leave no stream running.
        assertFalse(MainApplication.getInstance().getStreamManager().isStreaming());
        a.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) dialog(a, "TAG_VIDEO_FILES_DIALOG").findViewById(R.id.file_list);
        list.getAdapter().getView(1, null, list).performClick();
        Intent chooser = play(a, new ArrayList<>());
        assertArrayEquals(seeded("two/b.mkv"), read(a, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData()));
    }

    @Test
    public void stopOnTheSpinnerStopsTheStreamAndOffersPlay() throws Exception {
        Screen a = open("file://" + root + "/one.torrent");
        waitFor(() -> playOffered(a));
        a.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainApplication.getInstance().getStreamManager().isStreaming() && !playOffered(a));
        // onStreamReady runs on another thread while Stop is clicked on the main one, so the two
        // race; the join then shows it did not hang.
        Thread ready = new Thread(() -> a.onStreamReady("movie.mp4"));
        ready.start();
        click(dialog(a, "spinner_progress"), AlertDialog.BUTTON_NEGATIVE);
        ready.join(5000);
        assertFalse(ready.isAlive());
        assertFalse(MainApplication.getInstance().getStreamManager().isStreaming());
        assertTrue(playOffered(a));
    }

    @Test
    public void checkedDefaultPlayerIsRememberedAndOpensPlayerActivityWhoseReturnStops() throws Exception {
        // The checkbox is ticked on a first screen, and the test relies on the choice carrying
        // over to the next screen.
        Screen first = open(KNOWN + "&dn=one");
        first.findViewById(R.id.default_chbx).performClick();
        Screen a = open("file://" + root + "/one.torrent");
        waitFor(() -> playOffered(a));
        Intent player = play(a, new ArrayList<>());
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Result code 0 is RESULT_CANCELED; coming back from the player must stop the stream.
        shadowOf(a).receiveResult(player, 0, null);
        assertFalse(MainApplication.getInstance().getStreamManager().isStreaming());
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, player).setup().get();
        // The VideoView is expected as the first child of the player's content view.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(player.getStringExtra("url"), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void menuInfoShowsTheMovieAndReportOkSendsItToTheLog() throws Exception {
        Screen a = open(KNOWN);
        waitFor(() -> playOffered(a));
        shadowOf(a).clickMenuItem(R.id.btn_info);
        shadowOf(Looper.getMainLooper()).idle();
        // The two values the record lacks are expected as Unknown on either side of the Runtime.
        assertEquals("Known Movie\nIMDb 7.5\nUnknown, 90 min, Unknown\nA plot.\nOK\n", text(dialog(a, "movie_info").getWindow().getDecorView()));
        shadowOf(a).clickMenuItem(R.id.btn_report);
        shadowOf(Looper.getMainLooper()).idle();
        int finishes = a.finishes;
        // Cancels first, then reports again and confirms with the positive button.
        click(dialog(a, "TAG_REPORT_DIALOG"), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(a).clickMenuItem(R.id.btn_report);
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog(a, "TAG_REPORT_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        // Backend's /log stores the key, a space and the message, so this is the line a confirmed
        // report should produce.
        String line = "444001 " + AppHelper.Util.getAdvertisingId(a) + "---reportBrokenMagnet---" + MagnetUtils.getInfoHash(KNOWN);
        waitFor(() -> backend.log.contains(line));
        assertEquals(finishes, a.finishes);
    }

    @Test
    public void storagePermissionIsAskedOnceAndItsGrantRecorded() throws Exception {
        // A static flag, reset so this test starts from the ungranted state whatever ran before.
        VideoActivity.storageGranted = false;
        Screen a = open(KNOWN);
        a.onResume();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[1]);
        // Drops one started activity, and the next assert checks that no other follows.
        shadowOf(a).getNextStartedActivity();
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result arrays are empty, so the flag is expected to follow the permission now
        // granted to the application.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(VideoActivity.storageGranted);
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeOpensTheDarkThemeAndInIsIndiasCountry() {
        VideoActivity a = open(KNOWN);
        TypedValue light = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertTrue(a.isFinishing());
        // Sets the network code, which is the first one getCountryCode asks for.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        assertEquals("in", TrackingHelper.getCountryCode(a));
    }

    @Test
    public void backAndUpStopTheStreamAndClose() throws Exception {
        for (int up = 0; up < 2; up++) {
            Screen a = open("file://" + root + "/one.torrent");
            waitFor(() -> playOffered(a));
            a.findViewById(R.id.play_button).performClick();
            int finishes = a.finishes;
            if (up == 1) {
                shadowOf(a).clickMenuItem(android.R.id.home);
            } else {
                a.onBackPressed();
            }
            assertFalse(MainApplication.getInstance().getStreamManager().isStreaming());
            assertEquals(finishes + 1, a.finishes);
        }
    }

    @Test
    public void aStreamErrorShowsTheErrorSnackbar() throws Exception {
        // dn decodes to "100% sure", and with it starting the stream is expected to fail.
        Screen a = open(KNOWN + "&dn=100%25%20sure");
        waitFor(() -> playOffered(a));
        a.findViewById(R.id.play_button).performClick();
        // The Snackbar stub adds its text view inside this layout, so the flattened text should
        // contain the error string.
        assertTrue(text(a.findViewById(R.id.video_coordinator_layout)).contains(a.getString(R.string.error_occur)));
    }
}
