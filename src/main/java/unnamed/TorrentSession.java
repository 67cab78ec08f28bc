/*
 * Per-stream state shared by StreamManager's callbacks: the torrent once fetched, the chosen file
 * index, a latch that startDownload opens, the latest engine state and a ready flag set only once.
 * It also turns each polled state into a download speed and a buffer percentage.
 */
package unnamed;

import com.j.android.ezt.core.TorrentMetaInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import bt.metainfo.Torrent;
import bt.metainfo.TorrentFile;
import bt.torrent.TorrentSessionState;

// One streamed torrent: which file is streamed (by default the largest) and how far it has come.
public class TorrentSession {
    final CountDownLatch started = new CountDownLatch(1);
    private final File dir;
    private Torrent torrent;
    private int selectedFileIndex;
    private long lastDownloaded;
    private long lastTime = System.currentTimeMillis();
    volatile TorrentSessionState state;
    boolean ready;

    TorrentSession(File dir) {
        this.dir = dir;
    }

    void setTorrent(Torrent torrent) {
        this.torrent = torrent;
        List<TorrentFile> files = torrent.getFiles();
        for (int i = 0; i < files.size(); i++) {
            // Strictly greater keeps the first of equal sizes: sizes 5, 9 and 9 pick index 1.
            if (files.get(i).getSize() > files.get(selectedFileIndex).getSize()) {
                selectedFileIndex = i;
            }
        }
    }

    public void setSelectedFileIndex(int index) {
        selectedFileIndex = index;
    }

    public void startDownload() {
        started.countDown();
    }

    boolean isSelected(TorrentFile file) {
        return torrent.getFiles().indexOf(file) == selectedFileIndex;
    }

    public File getVideoFile() {
        return new File(dir, TorrentMetaInfo.pathOf(torrent, torrent.getFiles().get(selectedFileIndex)));
    }

    // Only the chosen file is downloaded, so the pieces not skipped are that file's; its first
    // tenth is the buffer.
    StreamProgress progress(TorrentSessionState state) {
        long now = System.currentTimeMillis();
        // Bytes since the previous call, times 1000, divided by the elapsed milliseconds: 500000
        // bytes in 250 ms gives 2000000 bytes per second. The max of 1 avoids division by zero.
        long speed = (state.getDownloaded() - lastDownloaded) * 1000 / Math.max(1, now - lastTime);
        lastDownloaded = state.getDownloaded();
        lastTime = now;
        // Counted in tenths of a percent so that the first tenth of the pieces reads as 100: 3 of
        // 20 pieces gives 150, which is capped at 100.
        long buffered = state.getPiecesComplete() * 1000L / Math.max(1, state.getPiecesNotSkipped());
        return new StreamProgress((int) Math.min(100, buffered), speed, state.getConnectedPeers().size());
    }
}
