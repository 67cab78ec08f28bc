package unnamed;

public class StreamProgress {
    // How much of the buffer is filled, 0 to 100; bytes per second; connected peers.
    public final int bufferProgress;
    /**
     * TorrentSession.progress caps bufferProgress at 100.
     */
    public final long downloadSpeed;
    public final int seeds;

    public StreamProgress(int bufferProgress, long downloadSpeed, int seeds) {
        this.bufferProgress = bufferProgress;
        this.downloadSpeed = downloadSpeed;
        this.seeds = seeds;
    }
}
