package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the tablet's speaker under Robolectric: MediaPlayer plays a WAV file the app downloaded
 * into its cache for as long as the file lasts, on the main looper's clock. Call install() once Robolectric runs.
 */
public final class Speaker {
    private Speaker() {
    }

    /** Installs the speaker; returns the list that the bytes of each file it is given are added to. */
    public static List<byte[]> install() {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
                if (!DataSource.toDataSource(file.getAbsolutePath()).equals(source)) continue;
                try {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    played.add(bytes);
                    return new ShadowMediaPlayer.MediaInfo(millis(bytes), 0);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        });
        return played;
    }

    /** The length of a PCM WAV file: data bytes over bytes per second. */
    public static int millis(byte[] wav) {
        long byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (long) (wav[31] & 0xff) << 24;
        return (int) ((wav.length - 44) * 1000L / byteRate);
    }
}
