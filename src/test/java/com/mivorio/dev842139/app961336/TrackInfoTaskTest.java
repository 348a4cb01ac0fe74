/*
 * Runs the track-info AsyncTasks (Downloader, AssetMetadataTask, HtmlInfoTask) against real HTTP
 * servers and shadowed metadata, recording each callback in order in a Calls list. run() executes
 * a task and waits with await(), which idles the main looper so onPostExecute can deliver the
 * callbacks. The tests compare these recorded lists.
 */
package com.mivorio.dev842139.app961336;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** What a task hands its callback, in order. */
    static class Calls extends ArrayList<Object> implements Downloader.DownloadCallback, TrackInfoCallback {
        @Override
        public void onDownloaded(TrackResult result) {
            add(result);
        }

        @Override
        public void onError(String uri, int code) {
            add(code + " " + uri);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            add(info);
        }
    }

    @SafeVarargs
    private static <P> Calls run(Calls calls, TrackInfoTask<P, ?> task, P... params) throws InterruptedException {
        // The task runs on AsyncTask's executor; its result reaches the callback only when the
        // main looper is idled.
        task.execute(params);
        await(task);
        return calls;
    }

    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds in all. On timeout it returns quietly, and
        // the assertions that follow fail.
        for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static List<Object> download(String uri) throws InterruptedException {
        Calls calls = new Calls();
        return run(calls, new Downloader(calls), uri);
    }

    @Test
    public void downloaderParsesTheStatusLineOrReportsTheStreamUri() throws Exception {
        // Port 0 takes a free port, and the files are served from stubs/files.
        StreamServer stub = new StreamServer(0, new File("stubs/files")).start();
        // An array so the handler lambda can see status changes made later in the test.
        int[] code = {200};
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            // This server answers every path with an HTML page, whatever the status code.
            byte[] page = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(code[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            String live = "http://localhost:" + stub.getPort() + "/live";
            List<Object> calls = download(live);
            assertEquals(1, calls.size());
            TrackResult result = (TrackResult) calls.get(0);
            // All fields are checked at once, and there is exactly one callback: a result and no
            // error.
            assertEquals(Arrays.asList(0, 1, 0, 32, 0, 16, "live #0"), Arrays.asList(result.currentListeners, result.status,
                    result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate, result.getTitle()));

            String otherLive = "http://localhost:" + other.getAddress().getPort() + "/live";
            // A 200 HTML page gives error -1 followed by an empty result; with 404, the error is
            // -3.
            assertEquals(Arrays.asList("-1 " + otherLive, TrackResult.empty()), download(otherLive));
            code[0] = 404;
            assertEquals(Arrays.asList("-3 " + otherLive, TrackResult.empty()), download(otherLive));
            stub.stop();
            // Once StreamServer is stopped, the same live uri gives error -2.
            assertEquals(Arrays.asList("-2 " + live, TrackResult.empty()), download(live));
        } finally {
            stub.stop();
            other.stop(0);
        }
    }

    @Test
    public void metadataTasksGiveTheSourcesTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio521656/asset1.ogg");
        // The shadow retriever matches the source by file descriptor, offset and length, so these
        // must be the values the task passes.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_GENRE, "Folk");
        String remote = "http://localhost:18642/tracks/remote1.mp3";
        // Only the artist is registered for the remote uri; the other tags come back as empty
        // strings.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()), METADATA_KEY_ARTIST, "Remote Artist");
        String broken = "http://localhost:18642/tracks/missing.mp3";
        // This source throws when it is set, and the task then reports a single null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()), new IllegalArgumentException());

        Calls calls = new Calls();
        TrackInfo info = (TrackInfo) run(calls, new AssetMetadataTask(calls), asset).get(0);
        assertEquals(Arrays.asList("Asset Artist", "Asset Album", "1999", "Folk"), Arrays.asList(info.artist, info.album, info.year, info.genre));

        calls = new Calls();
        info = (TrackInfo) run(calls, new HtmlInfoTask(calls), remote).get(0);
        assertEquals(Arrays.asList("Remote Artist", "", "", ""), Arrays.asList(info.artist, info.album, info.year, info.genre));

        calls = new Calls();
        assertEquals(Arrays.asList((Object) null), run(calls, new HtmlInfoTask(calls), broken));
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        Calls calls = new Calls();
        HtmlInfoTask task = new HtmlInfoTask(calls);
        task.execute("http://localhost:18642/tracks/remote1.mp3");
        // cancel(true) follows execute at once, so the task must never call onTrackInfo, not even
        // with null.
        task.cancel(true);
        await(task);
        assertTrue(task.isCancelled());
        assertTrue(calls.isEmpty());
    }
}
