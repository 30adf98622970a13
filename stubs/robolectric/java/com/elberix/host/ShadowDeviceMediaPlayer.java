package com.elberix.host;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's media player as the device's player: a medium's duration comes from the medium
 * itself, a WAV header (a file path, or a URL read up to its header). A local file that can't be
 * opened makes setDataSource throw; a URL that can't be fetched, or data that is not a medium, fails
 * at prepare: prepareAsync tells the error listener, prepare throws.
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    /** Why the medium cannot be prepared, as the error listener's extra code; 0 when it can. */
    private int failure;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        boolean local = !path.startsWith("http");
        int duration = 0;
        failure = 0;
        try (InputStream in = local ? new FileInputStream(path.replaceFirst("^file://", "")) : new URL(path).openStream()) {
            byte[] header = new byte[44];
            if (in.readNBytes(header, 0, 44) < 44 || !new String(header, 0, 4).equals("RIFF")) {
                failure = MediaPlayer.MEDIA_ERROR_MALFORMED;
            } else {
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                duration = (int) (b.getInt(40) * 1000L / b.getInt(28));
            }
        } catch (IOException e) {
            if (local) throw e;
            failure = MediaPlayer.MEDIA_ERROR_IO;
        }
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(duration, failure == 0 ? 0 : -1));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        super.prepareAsync();
        if (failure != 0) postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, failure));
    }

    @Implementation
    @Override
    protected void prepare() {
        if (failure != 0) throwAsIs(new IOException("Prepare failed.: status=0x1"));
        super.prepare();
    }

    /** Throws the device's checked IOException from a method that Robolectric declares without it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAsIs(Throwable e) throws T {
        throw (T) e;
    }
}
