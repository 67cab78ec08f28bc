/*
 * Shows one torrent's detail screen and streams its video into a player. Setup reads a magnet or
 * torrent uri from the intent and derives the info hash. MovieInfoTask then asks the API for the
 * title, the poster and, if it has them, the file metadata. When the API gives no file list,
 * TorrentFetchTask resolves and parses the torrent itself, and MetaUploadTask sends the parsed
 * metadata back. Pressing play walks the fileState machine, which may first ask the user to pick
 * among several video files. prepareStream then starts the StreamManager with this activity as
 * listener. Download callbacks feed the spinner's buffering message, and the first of
 * onDownloadFinished or onStreamReady to find playbackStarted false launches a player, coordinated
 * through fileReadyLatch.
 */
package com.j.android.ezt;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.j.android.ezt.core.BencodeFileItem;
import com.j.android.ezt.core.TorrentFetcher;
import com.j.android.ezt.core.TorrentMetaInfo;
import com.j.android.ezt.core.utils.FileIOUtils;
import com.j.android.ezt.core.utils.Utils;
import com.j.android.ezt.services.TorrentTaskService;
import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.MovieInfo;
import com.j.android.ezt.services.entity.ResultCode;
import com.j.android.ezt.services.entity.ResultInfo;
import com.jhp.a.ts.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import unnamed.InterstitialAdHolder;
import unnamed.EventReporter;
import unnamed.ActivityHelper;
import unnamed.AppHelper;
import unnamed.AdPresenter;
import unnamed.TrackingHelper;
import unnamed.VideoFileAdapter;
import unnamed.BaseAlertDialog;
import unnamed.MovieInfoDialog;
import unnamed.SpinnerProgressDialog;
import unnamed.VideoFileListDialog;
import unnamed.SignatureUtils;
import unnamed.MagnetUtils;
import unnamed.ValueUtils;
import unnamed.MediaFileUtils;
import unnamed.ApiService;
import unnamed.PermissionCompat;
import unnamed.StreamProgress;
import unnamed.TorrentSession;
import unnamed.StreamListener;
import unnamed.StreamNotReadyException;
import unnamed.StreamManager;

/**
 * Acts as the listener for file-list clicks, alert-dialog buttons, the progress spinner, Unity ad
 * events and stream events, so all of those flows report back into the fields of this one
 * instance.
 */
public class VideoActivity extends AppCompatActivity implements VideoFileAdapter.ItemHolder.OnItemClickListener,
        BaseAlertDialog.OnButtonClickListener, BaseAlertDialog.OnDialogShowListener,
        SpinnerProgressDialog.ProgressListener, IUnityAdsListener, StreamListener {
    private static long pollDelay = 100;
    /**
     * Both permissions are requested together under request code 1 by requestStoragePermission.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static, so the value is shared by every instance. It is set to true by
     * requestStoragePermission or onRequestPermissionsResult and is never set back to false here.
     */
    public static boolean storageGranted = false;
    public enum FetchStatus {SUCCESS, ERROR, EMPTY, INVALID_PURCHASE}
    /**
     * Set by fetchMovieInfo: SUCCESS when the API answers with its success code, ERROR on any
     * exception. It stays EMPTY when the hash is empty or the API returns another code.
     */
    private FetchStatus fetchStatus = FetchStatus.EMPTY;
    /**
     * Lets showProgress create only one spinner at a time. Only onDialogDismissed clears it.
     */
    private boolean progressShowing = false;
    private long seeds = 1;
    /**
     * Limits the permission prompt to one request per activity instance, so the onResume after a
     * denial does not prompt again.
     */
    private boolean permissionRequested = false;
    /**
     * Makes sure the player launches once per stream attempt. prepareStream resets it to false. It
     * becomes true when a callback launches the player, or when dismissProgress ends the attempt.
     */
    private boolean playbackStarted = false;

    private CoordinatorLayout coordinatorLayout;
    private ImageButton playButton;
    private Toolbar toolbar;
    private CheckBox defaultPlayerCheckBox;

    private EventReporter eventReporter;

    private String infoHash;
    private String torrentPath;
    /**
     * The normalized intent uri that is passed to TorrentFetchTask. It stays null when the intent
     * carries no uri, and fetchTorrent then returns an IllegalArgumentException.
     */
    private Uri originalUri;
    /**
     * The file the user picked from the list. onDownloadStarted applies its index only when
     * fileState is SELECTED_FILE_INDEX.
     */
    private BencodeFileItem selectedFile;

    /**
     * Volatile so that assignments from one thread are seen by others. hideSpinner and
     * updateProgressMessage copy it into a local before use, so a concurrent reset to null cannot
     * fall between their null check and the call.
     */
    private volatile SpinnerProgressDialog progressDialog;
    private VideoFileListDialog fileListDialog;
    private TorrentFetchTask torrentFetchTask;

    private InterstitialAdHolder interstitialAd;

    private ImageView posterView;
    private Bitmap poster;

    /**
     * Used as is only when the intent has no uri. Otherwise the decoded intent uri replaces it,
     * and after a torrent is parsed the torrent's own magnet replaces it again, which is what
     * startStream receives.
     */
    private String magnetLink = "magnet:?xt=urn:btih:2e63d32064c7b2c6d9bcecade450453b4bb56076&dn=The+Karate+Kid+%282010%29+720p+BrRip+x264+-+800MB+-+YIFY%2BHI&tr=udp%3A%2F%2Ftracker.leechers-paradise.org%3A6969&tr=udp%3A%2F%2Fzer0day.ch%3A1337&tr=udp%3A%2F%2Fopen.demonii.com%3A1337&tr=udp%3A%2F%2Ftracker.coppersurfer.tk%3A6969&tr=udp%3A%2F%2Fexodus.desync.com%3A6969";
    private ResultInfo resultInfo;
    private TorrentMetaInfo metaInfo;

    private ApiService apiClient;
    private StreamManager streamManager;
    private boolean defaultPlayer;

    /**
     * Count of one, created fresh by each prepareStream. Either onDownloadFinished or
     * dismissProgress counts it down to release onStreamReady.
     */
    private CountDownLatch fileReadyLatch;


    /**
     * Cancelling the spinner tears down the whole stream, not just the dialog.
     */
    @Override
    public void onDialogCancelled(DialogInterface dialog) {
        dismissProgress();
    }

    @Override
    public void onDialogDismissed(DialogInterface dialogInterface) {
        // Cleared here so the next showProgress call can create a new dialog.
        progressShowing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not allowed, or the country code equals "in" ignoring case, the activity
        // is asked to finish. finish does not return from onCreate, so the setup below still runs.
        if(!AppHelper.Util.isAppAllowed(this)
                ||TrackingHelper.getCountryCode(this).equalsIgnoreCase("in")){
            finish();
        }
        // The theme must be set before setContentView to affect the inflated views.
        if (Utils.isDarkTheme(getApplicationContext())){
            setTheme(R.style.AppTheme_Dark);
        }
        setContentView(R.layout.activity_video);
        coordinatorLayout = findViewById(R.id.video_coordinator_layout);
        startService(new Intent(this,TorrentTaskService.class));

        // The instance is not stored; only its constructor runs.
        new ActivityHelper(this);
        initViews();

        interstitialAd = AppHelper.Util.createInterstitial(this,getString(R.string.admob_int_stream));

        // This activity is passed as the IUnityAdsListener, whose callbacks below are empty.
        UnityAds.initialize(this, getString(R.string.u_ads_id), this);
    }

    /**
     * Reattaches progressDialog to the fragment restored under "spinner_progress", the tag that
     * showProgress uses, so the spinner can still be updated and dismissed after recreation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (getFragmentManager() != null) {
            progressDialog = (SpinnerProgressDialog) getFragmentManager().findFragmentByTag("spinner_progress");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Besides wiring the views, this reads the intent uri, derives infoHash and starts
     * MovieInfoTask, so the rest of the flow begins here.
     */
    private void initViews() {
        Utils.showColoredStatusBar_KitKat(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Video Detail");
        setSupportActionBar(toolbar);
        // Not null here because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        posterView = findViewById(R.id.poster);

        playButton = findViewById(R.id.play_button);
        // Hidden until metadata is known. onMovieInfoFetched, onTorrentFetched or the
        // showPlayButton stream callback makes it visible.
        playButton.setVisibility(View.INVISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback();
            }
        });
        defaultPlayerCheckBox = findViewById(R.id.default_chbx);
        // Loaded before the listener is attached. setChecked below does not trigger an
        // OnClickListener, so restoring the box does not write the preference again.
        defaultPlayer = loadDefaultPlayerPref();
        defaultPlayerCheckBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Is the view now checked?
                boolean checked = ((CheckBox) view).isChecked();

                // Check which checkbox was clicked
                switch(view.getId()) {
                    case R.id.default_chbx:
                        defaultPlayer = checked;
                        saveDefaultPlayerPref();
                        break;
                }
            }
        });
        defaultPlayerCheckBox.setChecked(defaultPlayer);

        requestStoragePermission(this);
        apiClient = MainApplication.getInstance().getApiService();

        Intent intent = getIntent();
        // Intent data takes priority; the "uri" parcelable extra is the fallback.
        Uri data = intent.getData()!=null?intent.getData():(Uri)intent.getParcelableExtra("uri");
        Uri originalUri = AppHelper.Util.normalizeUri(data);
        if (originalUri!=null){
            try {
                // Percent escapes are decoded, so "%3A" becomes ":". A malformed escape throws
                // IllegalArgumentException, and the activity is then asked to finish.
                magnetLink = URLDecoder.decode(originalUri.toString(),"utf-8");
                this.originalUri = originalUri;
            }catch (UnsupportedEncodingException|IllegalArgumentException e){
                finish();
            }
        }
        // Taken from magnetLink, which is still the built-in link when the intent had no uri.
        infoHash = MagnetUtils.getInfoHash(magnetLink);
        // THREAD_POOL_EXECUTOR lets this task run alongside the other AsyncTasks instead of
        // waiting in the default serial queue.
        new MovieInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,infoHash);
        streamManager = MainApplication.getInstance().getStreamManager();
        // If a stream from earlier is still running and storage is granted, dismissProgress stops
        // it before this screen starts its own.
        if(storageGranted&& streamManager!=null&&streamManager.isStreaming()){
            dismissProgress();
        }
        eventReporter = EventReporter.getInstance(this);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }

    /**
     * Returns false for items it does not handle, so the framework can process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.btn_info:
                showMovieInfo();
                break;
            case R.id.btn_report:
                showReportDialog();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Chooses the start path from fileState. With no metadata it streams at once. With a known
     * file list holding several videos, it shows the picker, and onFileItemSelected continues with
     * SELECTED_FILE_INDEX. With one video it sets DEFAULT_FILE_INDEX and streams. dismissProgress
     * later resets fileState to one of the first two values.
     */
    private void startPlayback(){
        if (metaInfo!=null){
            switch (fileState){
                case HAS_NO_FILE_META_DATA:
                    showProgress(getString(R.string.buffering_prepare),true);
                    prepareStream();
                    break;
                case HAD_FILE_META_DATA:
                    if (MediaFileUtils.hasMultipleVideoFiles(metaInfo.getFileList())){
                        fileListDialog = VideoFileListDialog.newInstance(MediaFileUtils.getVideoFiles(metaInfo.getFileList()), R.layout.dialog_video_file,this);
                        fileListDialog.show(getFragmentManager(),"TAG_VIDEO_FILES_DIALOG");
                    }else {
                        fileState = FileState.DEFAULT_FILE_INDEX;
                        showProgress(getString(R.string.buffering_prepare),true);
                        prepareStream();
                    }
                    break;
                case SELECTED_FILE_INDEX:
                    showProgress(getString(R.string.buffering_prepare),true);
                    prepareStream();
                    break;
            }
        }else {
            fileState = FileState.HAS_NO_FILE_META_DATA;
            showProgress(getString(R.string.buffering_prepare),true);
            prepareStream();
        }
        // The button stays hidden while a stream attempt runs; the showPlayButton callback brings
        // it back.
        playButton.setVisibility(View.INVISIBLE);
        new AppHelper.LogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{infoHash, AppHelper.LOG_KEY});
    }

    /**
     * Each attempt gets a fresh latch and resets playbackStarted before anything else. If the
     * manager is already streaming, this call stops it through dismissProgress instead of starting
     * a second stream.
     */
    private void prepareStream() {
        try {
            playbackStarted = false;
            fileReadyLatch = new CountDownLatch(1);
            new AdPresenter(interstitialAd,this,getString(R.string.unity_reward_download),eventReporter).show(null);
            if(streamManager.isStreaming()){
                dismissProgress();
            }else {
                streamManager.resumeSession();
                // The listener is registered before startStream, so callbacks fired early in the
                // stream still arrive.
                streamManager.addListener(this);
                streamManager.startStream(magnetLink);
                try {
                    // Wrapped in its own catch because resultInfo is null when the API lookup
                    // failed, and the logging should not abort a stream that has already started.
                    eventReporter.logEvent("STREAM",new TrackingHelper.EventBuilder(this, eventReporter)
                            .put("name",resultInfo.getName())
                            .put("title",resultInfo.getMovieInfo()!=null?resultInfo.getMovieInfo().Title:"")
                            .put("id", resultInfo.getId())
                            .put("file",selectedFile!=null?getDisplayName(selectedFile.getPath()):"")
                            .build().getParams());
                }catch (Exception ignore){}
            }
        }catch (IOException | StreamNotReadyException e) {
            // A failure to resume or start the session ends the activity after the error snackbar.
            AppHelper.logException(e);
            showErrorSnackbar(e);
            finish();
        }
    }

    /**
     * Stops the current stream attempt and hands back to the idle state. fileState becomes
     * HAS_NO_FILE_META_DATA when metadata is missing or has no files, and HAD_FILE_META_DATA
     * otherwise, so the next play press takes the right path.
     */
    private void dismissProgress(){
        try {
            if ((metaInfo == null || metaInfo.getFiles().isEmpty())){
                fileState = FileState.HAS_NO_FILE_META_DATA;
            }else {
                fileState = FileState.HAD_FILE_META_DATA;
            }
            streamManager.stopStream();
            streamManager.removeListener(this);
            // Releases a thread waiting in onStreamReady, with no player.
            playbackStarted = true;
            if (fileReadyLatch!=null){
                fileReadyLatch.countDown();
            }
            // Dismisses only a visible dialog; an absent or hidden spinner is left alone.
            if (getFragmentManager()!=null&&progressDialog!=null&&progressDialog.isVisible()){
                progressDialog.dismiss();
            }
        }catch (Exception e){
            AppHelper.logException(e);
            showErrorSnackbar(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but permissionRequested limits it to one prompt.
        requestStoragePermission(this);
    }



    @Override
    protected void onDestroy() {
        // Stops the stream before the stream directory is cleaned, so its files are not deleted
        // while still being written.
        dismissProgress();
        try {
            MainApplication.getInstance().cleanStreamDir();
            if (!torrentFetchTask.isCancelled()){
                torrentFetchTask.cancel(true);
            }

        }catch (Exception e){
            Log.e("TAG_ERROR","Cannot clean stream dir");
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadStarted(TorrentSession torrentSession) {
        // Only a user-picked file overrides the session's own file choice, and the index must be
        // set before startDownload.
        if(fileState ==FileState.SELECTED_FILE_INDEX){
            torrentSession.setSelectedFileIndex(selectedFile.getIndex());
        }
        torrentSession.startDownload();
    }

    @Override
    public void onDownloadProgress(TorrentSession torrentSession) {
        // Null progress makes updateBufferingStatus show the start message at 0%.
        updateBufferingStatus(torrentSession,null);
    }

    @Override
    public void onDownloadFailed(TorrentSession torrentSession, Exception e) {
        dismissProgress();
        showErrorSnackbar(e);
        AppHelper.logException(e);
    }

    @Override
    public void onDownloadFinished(TorrentSession torrentSession) {
        try {
            if (!playbackStarted &&(resultInfo!=null&&
                    resultInfo.getCategory1().equalsIgnoreCase("audio") ||
                    MediaFileUtils.isMediaFile(torrentSession.getVideoFile().getName()))) {
                playbackStarted = true;
                hideSpinner();
                String uri;
                try {
                    File videoFile = torrentSession.getVideoFile();
                    // A FileProvider content uri with authority "<package>.provider" is tried
                    // first. If that fails, the raw file path string is used instead.
                    uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider",
                            videoFile).toString();
                }catch (Exception ignore){
                    uri = torrentSession.getVideoFile().toString();
                }
                launchPlayer(uri);
            }
        }catch (Exception e){
            AppHelper.logException(e);
        }
        if (fileReadyLatch!=null){
            fileReadyLatch.countDown();
        }
    }

    @Override
    public void onDownloadUpdate(TorrentSession torrentSession, StreamProgress progressUpdate) {
        // Updates stop at 100, so the last message stays until the spinner is hidden.
        if(progressUpdate.bufferProgress<100){
            updateBufferingStatus(torrentSession,progressUpdate);
        }
    }

    @Override
    public void showPlayButton() {
        // Called back by the stream manager, and the only place here that restores the button
        // after startPlayback hides it.
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStreamReady(String filePath) {
        try {
            if (!playbackStarted) {
                try {
                    //wait for download finish before we launch movie player
                    if (fileReadyLatch != null) {
                        // Blocks this callback's thread until onDownloadFinished counts the latch
                        // down, so the player is never launched on a file that is still being
                        // written, or until dismissProgress ends the attempt. The latch is created
                        // fresh for each prepareStream call.
                        fileReadyLatch.await();
                    }
                }catch (Exception e){
                    AppHelper.logException(e);
                }
                // onDownloadFinished may have launched the player while this thread waited.
                if (playbackStarted) {
                    return;
                }
                // The spinner is hidden before launching, so the dialog is gone when the player
                // appears.
                hideSpinner();
                launchPlayer(filePath);
                playbackStarted = true;
            }
        } catch (Exception e){
            AppHelper.logException(e);
        }
    }


    /**
     * Returns true only when getPackageInfo finds the package "org.videolan.vlc"; a
     * NameNotFoundException means false.
     */
    private boolean isVlcInstalled() {
        final PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo("org.videolan.vlc", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dismissProgress();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        dismissProgress();
        finish();
    }

    @Override
    public void onAlertShown(AlertDialog dialog) {

    }

    /**
     * Acts on whichever dialog fragment is present under its tag. The content-warning dialog
     * starts playback, and the report dialog logs the broken magnet. Any other dialog, such as the
     * unsupported-format or fetch-error dialog, finishes the activity.
     */
    @Override
    public void onPositiveClicked(View v) {
        if (getFragmentManager()!=null){
            if (getFragmentManager().findFragmentByTag("TAG_CONTENT_WARNING")!=null){
                startPlayback();
            }else if (getFragmentManager().findFragmentByTag("TAG_REPORT_DIALOG")!=null){
                if (infoHash!=null){
                    // The logged string has the form "<advertising
                    // id>---reportBrokenMagnet---<hash>", sent with the key "444001".
                    new AppHelper.LogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{String.format("%s---%s---%s",AppHelper.Util.getAdvertisingId(this),"reportBrokenMagnet",infoHash), "444001"});
                    eventReporter.logEvent("REPORT_BROKEN_MAGNET",new TrackingHelper.EventBuilder(this, eventReporter)
                            .put("id", infoHash)
                            .build().getParams());
                }
            }else {
                finish();
            }
        }

    }

    @Override
    public void onNegativeClicked(View v) {
        if (getFragmentManager().findFragmentByTag("TAG_CONTENT_WARNING")!=null){
            finish();
        }
    }

    @Override
    public void onNeutralClicked(View v) {

    }

    @Override
    public void onFileItemSelected(int position, BencodeFileItem item) {
        onFileSelected(item);
    }

    /**
     * Accepts any non-null item whose path does not end in ".vob", checked case-insensitively so
     * "A.VOB" is also rejected. A rejected or null item shows the unsupported-format dialog.
     */
    private void onFileSelected(BencodeFileItem item){
        fileListDialog.dismiss();
        if (item!=null&&!item.getPath().toLowerCase().endsWith(".vob")){
            selectedFile = item;
            fileState = FileState.SELECTED_FILE_INDEX;
            showProgress(getString(R.string.buffering_prepare),true);
            prepareStream();

            Snackbar s = Snackbar.make(coordinatorLayout,getDisplayName(item.getPath())+" selected.", Snackbar.LENGTH_LONG);
            Utils.defaultSnackbar(s,this);
            s.show();
        }else {
            showUnsupportedFormatDialog();
        }
    }


    /**
     * The exception is not shown to the user; the message is always the generic error string.
     */
    private void showErrorSnackbar(Exception e){
        Snackbar s = Snackbar.make(coordinatorLayout,getString(R.string.error_occur), Snackbar.LENGTH_LONG);
        Utils.defaultSnackbar(s,this);
        s.show();
    }

    /**
     * The dialog has only an OK button, so its positive click reaches the last branch of
     * onPositiveClicked and finishes the activity.
     */
    private void showUnsupportedFormatDialog(){
        BaseAlertDialog
                .newInstance("We are so sorry",
                        getString(R.string.unsupported_format),
                        0,getString(R.string.ok),null, null, this)
                .show(getFragmentManager(), "TAG_UNSUPPORTED_DIALOG");
        playButton.setVisibility(View.INVISIBLE);
    }
    /**
     * When showCancel is true, the dialog gets a "stop" button label and is made non-cancelable,
     * so back or an outside touch does not dismiss it. The tag must match the one
     * onRestoreInstanceState looks up.
     */
    private void showProgress(String message, boolean showCancel){
        if(!progressShowing){
            progressDialog = SpinnerProgressDialog.newInstance(R.string.decode_torrent_progress_title,message,0,false,false, showCancel?getString(R.string.stop):"", this);
            if(showCancel){
                progressDialog.setCancelable(false);
            }
            progressDialog.show(getFragmentManager(), "spinner_progress");
            progressShowing = true;
        }
    }

    /**
     * Synchronizes on the dialog so a dismissal cannot interleave with a setMessage from
     * updateProgressMessage. Exceptions from dismiss are ignored, and the field is cleared
     * afterwards.
     */
    private void hideSpinner(){
        SpinnerProgressDialog dialog = progressDialog;
        if (dialog != null) {
            synchronized (dialog) {
                try{
                    dialog.dismiss();
                }catch (Exception ignore){}
            }
            progressDialog = null;
        }
    }

    private void updateProgressMessage(String message) {
        SpinnerProgressDialog dialog = progressDialog;
        if (dialog != null) {
            synchronized (dialog) {
                dialog.setMessage(message);
            }
        }
    }

    /**
     * Does nothing unless the API returned movie info. The $year, $duration and $category
     * placeholders in the template are filled from the movie fields, each passed through
     * ValueUtils.orDefault with a fallback such as "Unknown".
     */
    private void showMovieInfo() {
        if (resultInfo != null) {
            MovieInfo m = resultInfo.getMovieInfo();
            if ( m!= null) {
                MovieInfoDialog
                        .newInstance(ValueUtils.orDefault(m.Title, resultInfo.getName()),
                                ValueUtils.orDefault(m.imdbRating, 0),
                                getString(R.string.movie_extra_info)
                                        .replace("$year", ValueUtils.orDefault(m.Year, "Unknown"))
                                        .replace("$duration", ValueUtils.orDefault(m.Runtime, "Unknown"))
                                        .replace("$category", ValueUtils.orDefault(m.Genre , "Unknown")),
                                ValueUtils.orDefault(m.Plot, "No Description"),
                                R.layout.base_dialog_movie_info, this)
                        .show(getFragmentManager(), "movie_info");
            }
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Checks only the write permission but requests both. The answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestStoragePermission(Activity activity){
        if (!permissionRequested){
            int permissionCheck = PermissionCompat.
                    checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                permissionRequested = true;
                PermissionCompat.requestPermissions(activity,storagePermissions,1);
            }else {
                storageGranted = true;
            }
        }
    }
    private String getDisplayName(String originalName){
        // The name after the last slash, so "dir/sub/a.mkv" gives "a.mkv". A
        // path with no slash keeps only its last 50 characters: an 80-character name loses its
        // first 30, and a shorter name is kept whole.
        int lastSlashIndex = originalName.lastIndexOf("/");
        if(lastSlashIndex<0){
            lastSlashIndex = originalName.length()-50;
        }else{
            lastSlashIndex++;
        }
        return originalName.substring(lastSlashIndex<0?0:lastSlashIndex);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionCheck = PermissionCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            streamManager = MainApplication.getInstance().getStreamManager();
            storageGranted = true;
        }
    }

    /**
     * Stored in this activity's private preferences under "isDefaultPlayer", which
     * loadDefaultPlayerPref reads with a default of false.
     */
    void saveDefaultPlayerPref(){
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isDefaultPlayer", defaultPlayer);
        editor.apply();
    }

    boolean loadDefaultPlayerPref(){
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        return pref.getBoolean("isDefaultPlayer",false);
    }

    /**
     * With defaultPlayer set, it opens the explicit player component if that app is installed, and
     * otherwise the in-app PlayerActivity with the url and a title. The movie title is preferred
     * over the torrent name. With defaultPlayer off it shows a chooser. Every path uses request
     * code 42, so returning triggers onActivityResult. All exceptions here are swallowed.
     */
    private void launchPlayer(String uri){
        try {
            Uri videoUri = Uri.parse(uri);
            String playerName;
            if(defaultPlayer){
                if (isVlcInstalled()){
                    Intent startVideo = new Intent(Intent.ACTION_VIEW, videoUri);
                    startVideo.setComponent(new ComponentName("org.videolan.vlc",
                            "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    startVideo.setDataAndType(videoUri,"video/*");
                    grantUriPermissions(startVideo, videoUri);
                    startActivityForResult(startVideo,42);
                    playerName = "vlc";

                }else {
                    Intent startVideo = new Intent(this, PlayerActivity.class);
                    startVideo.putExtra("url", uri);
                    String title = "";
                    if (resultInfo!=null){
                        title = resultInfo.getName();
                        if(resultInfo.getMovieInfo()!=null){
                            title = resultInfo.getMovieInfo().Title;
                        }
                    }
                    startVideo.putExtra("title",title);
                    grantUriPermissions(startVideo, videoUri);
                    startActivityForResult(startVideo,42);
                    playerName = "exo";
                }
            }else {
                Intent startVideo = new Intent(Intent.ACTION_VIEW, videoUri);
                startVideo.setDataAndType(Uri.parse(uri), "video/*");
                grantUriPermissions(startVideo, videoUri);
                startActivityForResult(Intent.createChooser(startVideo,getString(R.string.choose_player)),42);
                playerName = "other";

            }
            eventReporter.logEvent("PLAYER",new TrackingHelper.EventBuilder(this, eventReporter)
                    .put("name",resultInfo.getName())
                    .put("title",resultInfo.getMovieInfo()!=null?resultInfo.getMovieInfo().Title:"")
                    .put("id", resultInfo.getId())
                    .put("file",selectedFile!=null?getDisplayName(selectedFile.getPath()):"")
                    .put("player",playerName)
                    .build().getParams());
        }catch (Exception ignore){}
    }

    /**
     * FileProvider content uris can be read by another app only after a grant like this one. The
     * intent passed in is the one before any chooser is wrapped around it, so the query matches
     * the actual handlers.
     */
    private void grantUriPermissions(Intent i, Uri videoUri) {
        // Let every app that can handle the intent read and write the uri
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

    }

    /**
     * Fills the $percent, $speed and $seed placeholders. Displayed percent is the buffer progress
     * plus 30, capped at 99: a buffer of 50 shows 80, and 75 shows 99 instead of 105. Null
     * progress shows the start message with 0%, no speed and 0 seeds.
     */
    private void updateBufferingStatus(TorrentSession torrentSession, StreamProgress progressUpdate){
        String msg;
        int percent;
        String downSpeed;
        int seed;
        if(progressUpdate==null){
            msg = getString(R.string.buffering_start);
            downSpeed = "";
            percent = 0;
            seed = 0;
        }else {
            msg = getString(R.string.buffering);
            percent = progressUpdate.bufferProgress+30;
            if (percent>99){
                percent = 99;
            }
            downSpeed = Formatter.formatShortFileSize(this,progressUpdate.downloadSpeed);
            seed = progressUpdate.seeds;
        }
        msg = msg.replace("$percent",String.valueOf(percent))
                .replace("$speed",downSpeed)
                .replace("$seed",String.valueOf(seed));
        updateProgressMessage(msg);
    }

    private void showReportDialog(){
        BaseAlertDialog dialog = BaseAlertDialog.newInstance
                (getString(R.string.report_broken),
                        getString(R.string.report_broken_content),0,
                        getString(R.string.ok),
                        getString(R.string.cancel), null, this);
        // The tag is the one onPositiveClicked checks to log the report.
        dialog.show(getFragmentManager(),"TAG_REPORT_DIALOG");
    }

    /**
     * HAS_NO_FILE_META_DATA means streaming starts without a file list. HAD_FILE_META_DATA means
     * the list is known, and SELECTED_FILE_INDEX means the user picked a file whose index
     * onDownloadStarted applies. DEFAULT_FILE_INDEX marks a single-video torrent.
     */
    public enum FileState {HAS_NO_FILE_META_DATA,HAD_FILE_META_DATA,SELECTED_FILE_INDEX,DEFAULT_FILE_INDEX}
    private FileState fileState = FileState.HAS_NO_FILE_META_DATA;

    /**
     * Required by IUnityAdsListener; none of the four callbacks takes any action.
     */
    @Override
    public void onUnityAdsReady(String s) {

    }

    @Override
    public void onUnityAdsStart(String s) {

    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

    /**
     * Sends the parsed torrent metadata to the API, signed over "hash:145:SIGN_KEY:adid". Any
     * failure is ignored, and the task always returns null.
     */
    private class MetaUploadTask extends AsyncTask<TorrentMetaInfo, Void, Object>{

        @Override
        protected Object doInBackground(TorrentMetaInfo... metaInfos) {
            return uploadMetaInfo(metaInfos);
        }

        protected Exception uploadMetaInfo(TorrentMetaInfo... metaInfos) {
            try {
                String adid = AppHelper.Util.getAdvertisingId(VideoActivity.this);
                String sign = SignatureUtils.sign(String.format("%s:%s:%s:%s", infoHash, 145, ApiService.SIGN_KEY,adid));
                apiClient.uploadMetaInfo(infoHash, sign, metaInfos[0],145,adid).execute().body();
            } catch (Exception e) {
                return null;
            }
            return null;
        }
    }

    /**
     * Resolves a local torrent path by uri scheme and parses it. Content uris map to a real path,
     * file uris use their path, and magnet, http and https links are downloaded into the stream
     * directory. Errors are returned as the result instead of thrown, so onPostExecute can report
     * them on the UI thread.
     */
    private class TorrentFetchTask extends AsyncTask<Uri,Void,Object>{

        @Override
        protected Object doInBackground(Uri... uris) {
            return fetchTorrent(uris);
        }


        @Override
        protected void onPostExecute(Object result) {
            onTorrentFetched((Exception)result);
        }
        @Override
        protected void onPreExecute() {
            // Updates the spinner MovieInfoTask opened, instead of opening a second one.
            updateProgressMessage(getString(R.string.fetch_data));
        }
        protected Exception fetchTorrent(Uri... uris) {

            Uri torrentUri = uris[0];
            Exception result = null;
            // A null uri, as when the intent carried none, or a uri without a scheme cannot be
            // resolved.
            if (torrentUri==null||torrentUri.getScheme()==null){

                return new IllegalArgumentException("Can't decode link/path");
            }else {
                try{
                    switch (torrentUri.getScheme()) {
                        case ContentResolver.SCHEME_CONTENT:
                            torrentPath = Utils.getRealPathFromURI(getApplicationContext(), torrentUri);
                            break;
                        case ContentResolver.SCHEME_FILE:
                            torrentPath = torrentUri.getPath();
                            break;
                        case "magnet":
                        case "http":
                        case "https":
                            TorrentFetcher fetcher = new TorrentFetcher(getApplicationContext(), torrentUri);
                            File torrentFile = fetcher.fetch(FileIOUtils.getStreamDir(getApplicationContext()));
                            if (torrentFile != null && torrentFile.exists()) {

                                torrentPath = torrentFile.getAbsolutePath();
                            } else {
                                return new IllegalArgumentException("Unknown path to torrent file");
                            }
                            break;
                        default:
                            return new IllegalArgumentException("Unknown link/path type: " + torrentUri.getScheme());
                    }
                    // Parsing replaces magnetLink, so the stream starts from the magnet of the
                    // parsed torrent.
                    metaInfo = new TorrentMetaInfo(torrentPath);
                    magnetLink = metaInfo.getMagnet();
                }catch (Exception e){
                    result = e;
                }
            }
            return result;
        }

        /**
         * On error it shows a dialog tagged TAG_ERROR_DIALOG whose OK finishes the activity
         * through onPositiveClicked. On success it enables play with the new file list and uploads
         * the metadata.
         */
        protected void onTorrentFetched(Exception e) {
            try {
                if(e!=null){
                    hideSpinner();
                    BaseAlertDialog.newInstance("We are so sorry",
                            getString(R.string.err_fetch_file),
                            0,getString(R.string.ok),null, null, VideoActivity.this)
                            .show(getFragmentManager(), "TAG_ERROR_DIALOG");
                }else {
                    fileState = FileState.HAD_FILE_META_DATA;
                    playButton.setVisibility(View.VISIBLE);

                    hideSpinner();
                    new MetaUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,metaInfo);

                }
            } catch (Exception e1) {
                AppHelper.logException(e1);
            }
        }
    }
    /**
     * Looks up the movie by info hash, then either uses the file list returned by the API or falls
     * back to TorrentFetchTask.
     */
    private class MovieInfoTask extends AsyncTask<String,Void,Object>{

        @Override
        protected Object doInBackground(String[] hashes) {
            return fetchMovieInfo(hashes);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMovieInfoFetched((Exception)result);
        }

        @Override
        protected void onPreExecute() {
            // showCancel is false, so this spinner has no stop label and is not made
            // non-cancelable.
            showProgress(getString(R.string.fetch_movie_info),false);
        }

        protected Exception fetchMovieInfo(String... hashes) {
            // An empty hash skips the request. resultInfo then stays null, and onMovieInfoFetched
            // goes straight to fetching the torrent.
            if (hashes[0].isEmpty())
                return null;
            try {
                String adid = AppHelper.Util.getAdvertisingId(VideoActivity.this);
                String sign = SignatureUtils.sign(String.format("%s:%s:%s:%s", hashes[0], 145, ApiService.SIGN_KEY,adid));
                ApiResponse<ResultInfo> res = apiClient.getMovieInfo(hashes[0], 145, sign,adid).execute().body();
                // Only the success code stores the result; any other code leaves resultInfo null
                // and fetchStatus EMPTY.
                if (res.getCode().equals(ResultCode.SUCCCESS)) {
                    resultInfo = res.getExData();
                    fetchStatus = FetchStatus.SUCCESS;
                    MovieInfo m = resultInfo.getMovieInfo();
                    // The poster is fetched only for a url longer than 5 characters and is decoded
                    // here, off the UI thread. try-with-resources closes the stream.
                    if(!m.Poster.isEmpty()&&m.Poster.length()>5){
                        URL url = new URL(m.Poster);
                        try (InputStream in = url.openConnection().getInputStream()) {
                            poster = BitmapFactory.decodeStream(in);
                        }
                    }
                }
            } catch (Exception e) {
                // A poster failure also lands here after resultInfo was already set, so
                // onMovieInfoFetched still shows the title even though the status is ERROR.
                fetchStatus = FetchStatus.ERROR;
                return e;
            }
            return null;
        }

        protected void onMovieInfoFetched(Exception e) {
            try {
                if(resultInfo!=null){

                    // The screen is filled only when the category contains "video" or "audio",
                    // ignoring case. Any other category shows the unsupported-format dialog.
                    if (resultInfo.getCategory1().toLowerCase().contains("video")||resultInfo.getCategory1().toLowerCase().contains("audio")) {
                        MovieInfo m = resultInfo.getMovieInfo();
                        if (m!=null){
                            if (poster!=null){
                                posterView.setImageBitmap(poster);
                            }else {
                                posterView.setVisibility(View.INVISIBLE);
                            }
                            if (m.Title!=null&&!m.Title.isEmpty()){
                                toolbar.setTitle(m.Title);
                            }else {
                                toolbar.setTitle(resultInfo.getName());
                            }

                        }else {
                            toolbar.setTitle(resultInfo.getName());
                        }

                    }else {
                        showUnsupportedFormatDialog();
                    }
                    seeds = resultInfo.getSeeds();
                }

                // File metadata from the API with at least one file skips the torrent download
                // entirely; otherwise TorrentFetchTask resolves originalUri.
                if(resultInfo!=null&&resultInfo.getMetaInfo()!=null&&resultInfo.getMetaInfo().getFiles().size()>0){
                    metaInfo = resultInfo.getMetaInfo();
                    fileState = FileState.HAD_FILE_META_DATA;

                    playButton.setVisibility(View.VISIBLE);
                    hideSpinner();
                }else {
                    torrentFetchTask = new TorrentFetchTask();
                    torrentFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,originalUri);
                }
            }catch (Exception e1){
                AppHelper.logException(e1);
            }

        }
    }
}
