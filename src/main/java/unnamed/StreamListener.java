package unnamed;

// The stream's callbacks, in the order they come: onDownloadStarted once the torrent's metadata is
// in (the listener may pick a file, then calls startDownload), onDownloadProgress once the download
// begins, onDownloadUpdate while it runs, onStreamReady once the start of the file is buffered (on
// the engine's own thread), onDownloadFinished once the file is complete, onDownloadFailed on an
// error, showPlayButton when the stream stops. All but onStreamReady arrive on the main thread.
public interface StreamListener {
    void onDownloadStarted(TorrentSession torrentSession);

    void onDownloadProgress(TorrentSession torrentSession);

    void onDownloadUpdate(TorrentSession torrentSession, StreamProgress progressUpdate);

    void onStreamReady(String filePath);

    void onDownloadFinished(TorrentSession torrentSession);

    void onDownloadFailed(TorrentSession torrentSession, Exception e);

    void showPlayButton();
}
