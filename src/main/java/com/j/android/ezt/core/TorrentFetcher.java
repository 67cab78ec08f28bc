/*
 * Turns a link into a .torrent file in the given folder. An http(s) link is copied byte for byte
 * to a file named after the url's last path segment. A magnet link starts a short-lived bt client
 * that skips every file, waits up to two minutes for the metadata and then stops. Its metadata is
 * then wrapped in a bencoded dictionary.
 */
package com.j.android.ezt.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import bt.Bt;
import bt.data.file.FileSystemStorage;
import bt.magnet.MagnetUri;
import bt.magnet.MagnetUriParser;
import bt.metainfo.Torrent;
import bt.runtime.BtClient;
import bt.torrent.fileselector.FilePriority;
import unnamed.StreamManager;

// Fetches the .torrent file of a link: a magnet's metadata from its peers, an http(s) url's file by download.
public class TorrentFetcher {
    private final Uri uri;

    public TorrentFetcher(Context context, Uri uri) {
        this.uri = uri;
    }

    public File fetch(File dir) throws Exception {
        dir.mkdirs();
        if ("magnet".equals(uri.getScheme())) {
            return fetchMagnet(dir);
        }
        // REPLACE_EXISTING lets a second fetch of the same url overwrite the earlier file.
        File file = new File(dir, uri.getLastPathSegment());
        try (InputStream in = new URL(uri.toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private File fetchMagnet(File dir) throws Exception {
        MagnetUri magnet = MagnetUriParser.lenientParser().parse(uri.toString());
        CompletableFuture<Torrent> fetched = new CompletableFuture<>();
        // Every file is SKIP, so the client exchanges only the metadata and downloads no content.
        BtClient client = Bt.client(StreamManager.newRuntime())
                .storage(new FileSystemStorage(dir.toPath()))
                .magnet(magnet)
                .afterTorrentFetched(fetched::complete)
                .fileSelector(file -> FilePriority.SKIP)
                .build();
        client.startAsync();
        Torrent torrent;
        try {
            // Throws TimeoutException after two minutes without metadata; the finally stops the
            // client in either case.
            torrent = fetched.get(2, TimeUnit.MINUTES);
        } finally {
            client.stop();
        }
        // The exchanged metadata is the info dictionary; the magnet's first tracker becomes the announce url.
        File file = new File(dir, torrent.getTorrentId() + ".torrent");
        try (OutputStream out = new FileOutputStream(file)) {
            Iterator<String> trackers = magnet.getTrackerUrls().iterator();
            if (trackers.hasNext()) {
                byte[] announce = trackers.next().getBytes(StandardCharsets.UTF_8);
                out.write(("d8:announce" + announce.length + ":").getBytes(StandardCharsets.UTF_8));
                out.write(announce);
                out.write("4:info".getBytes(StandardCharsets.UTF_8));
            } else {
                // Without a tracker, the dictionary holds only the info key.
                out.write("d4:info".getBytes(StandardCharsets.UTF_8));
            }
            out.write(torrent.getSource().getExchangedMetadata());
            out.write('e');
        }
        return file;
    }
}
