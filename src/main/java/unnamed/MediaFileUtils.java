/*
 * Sorts torrent files by extension against fixed video and audio lists, and filters a file list
 * down to its videos, keeping their order.
 */
package unnamed;

import com.j.android.ezt.core.BencodeFileItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaFileUtils {
    private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg", "ts", "3gp", "vob");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "flac", "ogg", "wav");

    private static boolean isVideoFile(String name) {
        return VIDEO.contains(extension(name));
    }

    public static boolean isMediaFile(String name) {
        return isVideoFile(name) || AUDIO.contains(extension(name));
    }

    public static List<BencodeFileItem> getVideoFiles(List<BencodeFileItem> files) {
        List<BencodeFileItem> videos = new ArrayList<>();
        for (BencodeFileItem f : files) {
            if (isVideoFile(f.getPath())) {
                videos.add(f);
            }
        }
        return videos;
    }

    public static boolean hasMultipleVideoFiles(List<BencodeFileItem> files) {
        return getVideoFiles(files).size() > 1;
    }

    private static String extension(String name) {
        // Takes the text after the last dot and lower-cases it: Movie.MKV gives mkv. A name
        // without a dot comes back whole, so it matches only when the whole name is an extension,
        // such as TS.
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }
}
