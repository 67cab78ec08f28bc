package com.j.android.ezt.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// The service the video screen starts; the stream itself runs in the shared StreamManager.
public class TorrentTaskService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses any bind.
        return null;
    }
}
