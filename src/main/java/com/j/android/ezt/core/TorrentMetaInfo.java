/*
 * Reads a .torrent file with bt's MetadataService and keeps the name, the hex info hash, a flat
 * tracker list and one BencodeFileItem per file, numbered in torrent order. getMagnet rebuilds a
 * magnet link from these fields. pathOf gives the on-disk path, which TorrentSession also uses to
 * find the file it streams.
 */
package com.j.android.ezt.core;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import bt.metainfo.MetadataService;
import bt.metainfo.Torrent;
import bt.metainfo.TorrentFile;
import bt.tracker.AnnounceKey;

// A parsed .torrent file: name, info hash, trackers and files. The back end sends and receives it as JSON.
public class TorrentMetaInfo implements Serializable {
    private String torrentName;
    private String sha1Hash;
    private List<String> trackers = new ArrayList<>();
    private List<BencodeFileItem> fileList = new ArrayList<>();

    public TorrentMetaInfo(String torrentPath) throws IOException {
        // Reads the whole file into memory; a missing file throws an IOException.
        Torrent torrent = new MetadataService().fromByteArray(Files.readAllBytes(Paths.get(torrentPath)));
        torrentName = torrent.getName();
        sha1Hash = torrent.getTorrentId().toString();
        if (torrent.getAnnounceKey().isPresent()) {
            AnnounceKey key = torrent.getAnnounceKey().get();
            if (key.isMultiKey()) {
                // Tiers are flattened in order, so their grouping is lost and a url listed in two
                // tiers appears twice.
                for (List<String> tier : key.getTrackerUrls()) {
                    trackers.addAll(tier);
                }
            } else {
                trackers.add(key.getTrackerUrl());
            }
        }
        List<TorrentFile> files = torrent.getFiles();
        for (int i = 0; i < files.size(); i++) {
            fileList.add(new BencodeFileItem(pathOf(torrent, files.get(i)), i, files.get(i).getSize()));
        }
    }

    // A file's path as bt stores it: a torrent of several files keeps them under its name.
    public static String pathOf(Torrent torrent, TorrentFile file) {
        String path = String.join("/", file.getPathElements());
        // For a torrent named Show with the files a.mkv and sub/b.srt, the second file gives
        // Show/sub/b.srt; a single-file torrent gives only its own path.
        return torrent.getFiles().size() == 1 ? path : torrent.getName() + "/" + path;
    }

    public String getMagnet() throws IOException {
        StringBuilder magnet = new StringBuilder("magnet:?xt=urn:btih:").append(sha1Hash)
                .append("&dn=").append(URLEncoder.encode(torrentName, "UTF-8"));
        for (String tracker : trackers) {
            magnet.append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"));
        }
        return magnet.toString();
    }

    public List<BencodeFileItem> getFileList() {
        return fileList;
    }

    /**
     * Returns the same list object as getFileList, so a change made through one shows in the
     * other.
     */
    public List<BencodeFileItem> getFiles() {
        return fileList;
    }
}
