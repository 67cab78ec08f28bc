/*
 * Owns at most one bt client at a time. startStream builds a client over a fresh TorrentSession.
 * When the metadata arrives, the engine's thread reports onDownloadStarted and blocks until the
 * listener calls startDownload or the stream stops; after that, each state poll becomes a progress
 * update. Callbacks go through the main-thread handler and are dropped once their session is no
 * longer the current one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.magnet.MagnetUri;
import bt.magnet.MagnetUriParser;
import bt.runtime.BtClient;
import bt.runtime.BtRuntime;
import bt.runtime.Config;
import bt.torrent.fileselector.FilePriority;

// Streams one file of a magnet link over BitTorrent into the stream folder, sequentially.
public class StreamManager {
    private final File dir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a callback loop is
     * iterating.
     */
    private final List<StreamListener> listeners = new CopyOnWriteArrayList<>();
    private BtClient client;
    /**
     * Volatile because post reads it on the main thread while startStream and stopStream write it
     * under the lock.
     */
    private volatile TorrentSession session;

    public StreamManager(File dir) {
        this.dir = dir;
    }

    // A BitTorrent runtime for one client, shut down when its client stops so the next one starts
    // clean; it binds to the "bt.address" setting, if given, and sends no local discovery.
    public static BtRuntime newRuntime() throws IOException {
        Config config = new Config();
        String address = System.getProperty("bt.address");
        if (address != null) {
            config.setAcceptorAddress(InetAddress.getByName(address));
        }
        return BtRuntime.builder(config).disableStandardExtensions().build();
    }

    public synchronized boolean isStreaming() {
        return client != null;
    }

    /**
     * Creating the folder here is what lets startStream pass its isDirectory check.
     */
    public void resumeSession() {
        dir.mkdirs();
    }

    public void addListener(StreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamListener listener) {
        listeners.remove(listener);
    }

    public synchronized void startStream(String magnet) throws IOException, StreamNotReadyException {
        if (!dir.isDirectory()) {
            throw new StreamNotReadyException("No stream folder: " + dir);
        }
        final TorrentSession s = new TorrentSession(dir);
        MagnetUri uri;
        // A malformed link becomes an IOException before any field changes, so the previous
        // session and client stay as they were.
        try {
            uri = MagnetUriParser.lenientParser().parse(magnet);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Set before the client starts, so that this session's callbacks pass the identity check
        // in post.
        session = s;
        client = Bt.client(newRuntime()).storage(new FileSystemStorage(dir.toPath())).magnet(uri).sequentialSelector()
                .afterTorrentFetched(torrent -> {
                    s.setTorrent(torrent);
                    post(s, l -> l.onDownloadStarted(s));
                    try {
                        // Blocks the engine's thread until startDownload or stopStream counts the
                        // latch down; an interrupt also lets it carry on.
                        s.started.await();
                    } catch (InterruptedException ignore) {
                    }
                    post(s, l -> l.onDownloadProgress(s));
                    update(s);
                })
                .fileSelector(file -> s.isSelected(file) ? FilePriority.HIGH_PRIORITY : FilePriority.SKIP)
                .afterFileDownloaded((torrent, file, storage) -> {
                    if (s.isSelected(file)) {
                        post(s, l -> l.onDownloadFinished(s));
                    }
                })
                .build();
        client.startAsync(state -> {
            s.state = state;
            // Updates wait for the open latch, so no progress is sent while the listener is still
            // choosing a file.
            if (s.started.getCount() == 0) {
                update(s);
            }
        }, 100).whenComplete((result, e) -> {
            if (e != null) {
                // A Throwable that is not an Exception gets wrapped, so the listener always
                // receives an Exception.
                post(s, l -> l.onDownloadFailed(s, e instanceof Exception ? (Exception) e : new Exception(e)));
            }
        });
    }

    // Tells the listeners how far the buffer is, and once, from the engine's own thread, that it is full.
    private void update(TorrentSession s) {
        // Locked on the session so that two concurrent calls cannot both see ready as false.
        synchronized (s) {
            // No poll has arrived yet; the next one sends the first update.
            if (s.state == null) {
                return;
            }
            StreamProgress progress = s.progress(s.state);
            post(s, l -> l.onDownloadUpdate(s, progress));
            if (progress.bufferProgress >= 100 && !s.ready) {
                s.ready = true;
                // Runs on its own thread rather than the handler, so onStreamReady is neither
                // delayed by the main queue nor filtered by the session check in post.
                new Thread(() -> {
                    for (StreamListener l : listeners) {
                        l.onStreamReady(s.getVideoFile().getAbsolutePath());
                    }
                }).start();
            }
        }
    }

    // Stops the stream, if one runs, and tells the listeners.
    public void stopStream() {
        synchronized (this) {
            if (client == null) {
                return;
            }
            client.stop();
            // Releases an engine thread that may still be waiting for startDownload.
            session.started.countDown();
            client = null;
            session = null;
        }
        for (StreamListener l : listeners) {
            l.showPlayButton();
        }
    }

    // Runs the callback on the main thread, unless the session has stopped by then.
    private void post(TorrentSession s, Consumer<StreamListener> callback) {
        handler.post(() -> {
            for (StreamListener l : listeners) {
                // Checked when the message runs, not when it is posted, so a callback queued
                // before stopStream is dropped.
                if (s == session) {
                    callback.accept(l);
                }
            }
        });
    }
}
