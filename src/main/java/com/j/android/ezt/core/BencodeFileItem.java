package com.j.android.ezt.core;

import java.io.Serializable;

// One file of a torrent: its path (under the torrent's name when it has several files), its index
// in the torrent's file list and its size.
public class BencodeFileItem implements Serializable {
    private String path;
    /**
     * Position in the torrent's file list, counted from 0. TorrentSession's selected index counts
     * the same way.
     */
    private int index;
    /**
     * It has no getter, but Gson still sends it with the rest of the fields.
     */
    private long size;

    public BencodeFileItem(String path, int index, long size) {
        this.path = path;
        this.index = index;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }
}
