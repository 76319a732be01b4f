// Stand-in for FFmpegMediaMetadataRetriever (its native code can't load on the JVM): hands on to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_ARTIST = "artist";
    public static final int OPTION_CLOSEST = MediaMetadataRetriever.OPTION_CLOSEST;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) {
        if (path.startsWith("http")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(path);
        }
    }

    /**
     * Every key but the album key reads the artist in this stub, unlike the library, which reads
     * the key asked for.
     */
    public String extractMetadata(String key) {
        return retriever.extractMetadata(key.equals(METADATA_KEY_ALBUM)
                ? MediaMetadataRetriever.METADATA_KEY_ALBUM : MediaMetadataRetriever.METADATA_KEY_ARTIST);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return retriever.getFrameAtTime(timeUs, option);
    }

    public byte[] getEmbeddedPicture() {
        return retriever.getEmbeddedPicture();
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
