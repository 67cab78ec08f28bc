/*
 * One result as Gson decodes it from the movie/info reply: its name, id, category, seed count, the
 * movie's details and the torrent's parsed meta info. The fields have getters only and are set by
 * deserialization.
 */
package com.j.android.ezt.services.entity;

import com.j.android.ezt.core.TorrentMetaInfo;

public class ResultInfo {
    private String name;
    private String id;
    private String category1;
    private long seeds;
    private MovieInfo movieInfo;
    private TorrentMetaInfo metaInfo;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getCategory1() {
        return category1;
    }

    public long getSeeds() {
        return seeds;
    }

    public MovieInfo getMovieInfo() {
        return movieInfo;
    }

    public TorrentMetaInfo getMetaInfo() {
        return metaInfo;
    }
}
