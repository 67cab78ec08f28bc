/*
 * Application singleton that builds the Retrofit client for the back end once at startup and
 * lazily creates the single StreamManager the app shares, whose folder cleanStreamDir empties.
 * getInstance returns null until onCreate has run.
 */
package com.j.android.ezt;

import android.app.Application;

import com.j.android.ezt.core.utils.FileIOUtils;
import com.jhp.a.ts.R;

import java.io.File;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import unnamed.ApiService;
import unnamed.StreamManager;

public class MainApplication extends Application {
    private static MainApplication instance;
    private ApiService apiService;
    private StreamManager streamManager;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        apiService = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Synchronized so that two threads asking at the same time still get the same StreamManager.
     */
    public synchronized StreamManager getStreamManager() {
        if (streamManager == null) {
            streamManager = new StreamManager(FileIOUtils.getStreamDir(this));
        }
        return streamManager;
    }

    public void cleanStreamDir() {
        delete(FileIOUtils.getStreamDir(this));
    }

    /**
     * Works depth first, removing a folder's contents before the folder itself; the folder passed
     * in is emptied but kept. listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
                f.delete();
            }
        }
    }
}
