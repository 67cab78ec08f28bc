/*
 * Builds its whole screen in code: one VideoView fills the activity, a MediaController adds play
 * and seek controls, and playback starts right after the uri is set, without waiting for the video
 * to be prepared.
 */
package com.j.android.ezt;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

// The built-in player: plays the "url" extra under the "title" extra.
public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
