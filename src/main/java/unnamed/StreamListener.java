package unnamed;

// The stream's callbacks, in their order. All but onStreamReady (the engine's thread) arrive on the main thread.
public interface StreamListener {
    // The metadata is in: the listener may pick a file, then calls startDownload.
    void onDownloadStarted(TorrentSession torrentSession);

    /**
     * Comes after startDownload, before the first update.
     */
    void onDownloadProgress(TorrentSession torrentSession);

    void onDownloadUpdate(TorrentSession torrentSession, StreamProgress progressUpdate);

    // The start of the file is buffered.
    void onStreamReady(String filePath);

    /**
     * Only for the selected file.
     */
    void onDownloadFinished(TorrentSession torrentSession);

    /**
     * When the client ends with an error.
     */
    void onDownloadFailed(TorrentSession torrentSession, Exception e);

    // The stream has stopped.
    void showPlayButton();
}
