package com.elberix.host;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.elberix.player.ETVlcMediaPlayer;
import com.valvitec.etfilestream.EtMediaDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the media decoder's native library (etmediadec), which is not to be had: it plays
 * the decoder's part of the flow the Java code expects. Queued items are fetched, once the decoder
 * runs, into the cache folder given, with progress (bytes fetched of all bytes) through the class's
 * own progressAvailable and then keyAvailable; their parts, joined, are the local media, which the
 * prepare calls hand the player as its data source before canPrepared. A fetch that fails calls
 * errorComes with the network error type 1002. It decrypts nothing: the media are served as they are.
 * As a real decoder's, its fetches start after the main thread's current work, never inside it,
 * and each section's media are kept apart, by lesson and section.
 */
@Implements(value = EtMediaDecoder.class, isInAndroidSdk = false)
public class ShadowEtMediaDecoder {
    static final int NETWORK_ERROR = 1002;
    private static final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    /** Fetches waiting for the decoder to run; each is handed the run it belongs to. */
    private static final List<Consumer<Integer>> queued = new ArrayList<>();
    private static final Map<String, File> media = new ConcurrentHashMap<>();
    private static Context context;
    private static boolean running;
    /** Counts the tests and runs, so that a fetch left from an earlier one tells nobody. */
    private static int run;

    @Resetter
    public static synchronized void reset() {
        running = false;
        context = null;
        queued.clear();
        media.clear();
        run++;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized int create_decoder(Context cx, String cacheDir, String userExtraInfo) {
        context = cx;
        return 0;
    }

    @Implementation
    protected static synchronized int start_decoder() {
        running = true;
        handOn();
        return 0;
    }

    /** Hands the queued fetches to the fetcher once the main thread's current work is done. */
    private static void handOn() {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (ShadowEtMediaDecoder.class) {
                if (!running) return;
                int current = run;
                for (Consumer<Integer> item : queued) fetcher.execute(() -> item.accept(current));
                queued.clear();
            }
        });
    }

    @Implementation
    protected static synchronized int stop_decoder() {
        running = false;
        return 0;
    }

    @Implementation
    protected static synchronized int destroy_decoder() {
        running = false;
        queued.clear();
        return 0;
    }

    @Implementation
    protected static synchronized int add_decode_itemsEx(String[] mediaFiles, String cacheDir, String localDir, String lessonId,
                                                         String courseId, String courseName, int appendFlag, String[] itemIds) {
        String sectionId = itemIds[0].split("#")[0];
        queued.add(of -> fetch(of, mediaFiles, new File(cacheDir, lessonId), new File(localDir, section(lessonId, sectionId)), lessonId));
        if (running) handOn();
        return 0;
    }

    /** A section's name: its local media file, and its key among the fetched media. */
    private static String section(String lessonId, String sectionId) {
        return lessonId + "_" + sectionId;
    }

    /** The context to tell of a fetch of this run, or null once the run is over. */
    private static synchronized Context teller(int of) {
        return of == run ? context : null;
    }

    private static void fetch(int of, String[] parts, File cache, File local, String lessonId) {
        try {
            cache.mkdirs();
            local.getParentFile().mkdirs();
            long total = 0;
            List<byte[]> fetched = new ArrayList<>();
            for (String part : parts) {
                try (InputStream in = new URL(part).openStream()) {
                    fetched.add(in.readAllBytes());
                }
                total += fetched.get(fetched.size() - 1).length;
            }
            long available = 0;
            try (OutputStream out = new FileOutputStream(local)) {
                for (int i = 0; i < parts.length; i++) {
                    Files.write(new File(cache, new File(new URL(parts[i]).getPath()).getName()).toPath(), fetched.get(i));
                    out.write(fetched.get(i));
                    available += fetched.get(i).length;
                    Context cx = teller(of);
                    if (cx == null) return;
                    EtMediaDecoder.progressAvailable(cx, lessonId, i, (int) total, (int) available);
                }
            }
            Context cx = teller(of);
            if (cx == null) return;
            media.put(local.getName(), local);
            EtMediaDecoder.keyAvailable(cx, lessonId);
        } catch (IOException e) {
            Context cx = teller(of);
            if (cx != null) EtMediaDecoder.errorComes(cx, NETWORK_ERROR, e.toString());
        }
    }

    @Implementation
    protected static int prepare_to_decode(MediaPlayer player, String lessonId, String sectionId) throws IOException {
        player.setDataSource(media.get(section(lessonId, sectionId)).getPath());
        EtMediaDecoder.canPrepared(context, lessonId, sectionId);
        return 0;
    }

    @Implementation
    protected static int prepare_to_decode_v(ETVlcMediaPlayer player, String lessonId, String sectionId) {
        player.setDataSource(media.get(section(lessonId, sectionId)).getPath());
        EtMediaDecoder.canPrepared(context, lessonId, sectionId);
        return 0;
    }
}
