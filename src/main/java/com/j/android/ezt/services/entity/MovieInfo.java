package com.j.android.ezt.services.entity;

// The movie's details under OMDb's field names; Poster "N/A" means there is none.
public class MovieInfo {
    /**
     * Capitalised because Gson matches field names to the JSON keys exactly.
     */
    public String Title;
    public String Poster;
    public String imdbRating;
    public String Year;
    public String Runtime;
    public String Genre;
    public String Plot;
}
