/*
 * Runs the app's video download path end to end against a local HTTP backend. Items enter through
 * the web page's script bridge, DownloadingList intents or app broadcasts. DownloadService then
 * fetches them into VideoCfg.fileStoreDir, and DownloadDao keeps their rows and states. A gated
 * handler under /gate/ sends the first 40000 bytes of a whole-file answer and waits on a per-file
 * latch, so a test can pause, abort or stop the service mid-download and then release it with
 * open. The Range header of each request is recorded, so a resume can be checked against the bytes
 * kept in the .part file. The tests treat status 2 as paused, 3 as finished and 4 as aborted.
 */
package com.garnovex.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.service.DownloadService;
import com.garnovex.video.ui.DownloadingList;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.VideoPlayer;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.VideoCfg;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import host.SampleVideo;

public class DownloadTest extends AppTestBase {
    /** Range headers the gate saw, "" for none */
    final List<String> ranges = new ArrayList<String>();
    /** per file name: a whole-file answer waits for it after 40000 bytes */
    final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();
    /** file names whose held answer ends there, its connection dropped */
    final Set<String> dropped = ConcurrentHashMap.newKeySet();

    /** serves the videos under /gate/, each whole-file answer held at its file's gate */
    void openGateContext() {
        // Every request under /gate/ runs this handler on the backend's thread, so the latch wait
        // below blocks only that answer and not the test thread.
        answer("/gate/", ex -> {
            // The URI path is already percent-decoded, and substring(6) drops the six characters
            // of "/gate/": "/gate/Clip%20One.mp4" gives "Clip One.mp4", the name of the file under
            // videos.
            String name = ex.getRequestURI().getPath().substring(6);
            byte[] all = Files.readAllBytes(new File(videos, name).toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            // An empty string stands for a request without Range, so the whole list compares
            // directly with Arrays.asList("", "bytes=N-").
            ranges.add(range == null ? "" : range);
            ex.getResponseHeaders().add("X-Powered-By", "Borqs");
            try (OutputStream out = ex.getResponseBody()) {
                if (range == null) {
                    // The full length is declared up front, so the client knows the total size
                    // while the body is still held after its first 40000 bytes.
                    ex.sendResponseHeaders(200, all.length);
                    out.write(all, 0, 40000);
                    out.flush();
                    // computeIfAbsent lets open run before or after the request arrives. The 20 s
                    // timeout bounds the wait, and its result is ignored, so a gate that is never
                    // opened still sends the rest.
                    gates.computeIfAbsent(name, n -> new CountDownLatch(1)).await(20, TimeUnit.SECONDS);
                    // A file marked dropped ends its answer here, with no rest of the body, which
                    // stands in for a connection lost with the app's process.
                    if (dropped.contains(name)) {
                        throw new IOException("dropped");
                    }
                    out.write(all, 40000, all.length - 40000);
                } else {
                    // Only open-ended ranges of the form "bytes=N-" are parsed: substring(6) skips
                    // "bytes=", so "bytes=40960-" gives 40960.
                    int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    // For a 140000-byte file resumed from 40960, this sends "bytes
                    // 40960-139999/140000".
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
                    ex.sendResponseHeaders(206, all.length - from);
                    out.write(all, from, all.length - from);
                }
            } catch (IOException e) {
                // the app stopped reading, or an exception from the handler drops the connection
                if (dropped.contains(name)) {
                    // Rethrowing lets the server abort the exchange, so the client sees a broken
                    // connection instead of a short, cleanly closed body; other write failures
                    // just mean the app stopped reading.
                    throw e;
                }
            } catch (InterruptedException e) {
                // the test ended
            }
        });
    }

    /**
     * Releases the file's held answer. If no request has come yet, the latch is created already at
     * zero, so the later request passes straight through.
     */
    void open(String name) {
        gates.computeIfAbsent(name, n -> new CountDownLatch(1)).countDown();
    }

    @After
    public void closeGates() {
        // Releasing every gate lets held handler threads finish, so they don't keep waiting into
        // the next test.
        gates.values().forEach(CountDownLatch::countDown);
        new File(videos, "third.mp4").delete();
    }

    String url(String dir, String name) {
        // Only spaces are encoded, so an already-encoded name such as "%3A%3F" reaches the server
        // unchanged.
        return "http://" + backend.host() + "/" + dir + "/" + name.replace(" ", "%20");
    }

    DownloadService service() {
        return host.service(DownloadService.class);
    }

    /** DownloadingList opened with one item, as the widget's title opens it */
    void queue(String url, String name) {
        // The item goes in through the "item" extra, the same entry point the widget's title uses.
        Intent i = new Intent(host.app, DownloadingList.class).putExtra("item", new DownloadItem(url, name));
        Robolectric.buildActivity(DownloadingList.class, i).setup();
        // With a condition that never holds, runUntil serves only as a 200 ms wait while the
        // queued item is picked up.
        host.runUntil(() -> false, 200);
    }

    /**
     * Returns null when no item has this URL; pauseResumeAbortRestart uses that to check that an
     * abort removed the item from the service's list.
     */
    DownloadItem item(String url) {
        for (Object o : service().getDownloadList(null)) {
            if (((DownloadItem) o).getUrl().equals(url)) {
                return (DownloadItem) o;
            }
        }
        return null;
    }

    @Test
    public void bridgeDownloadsBothVideosIntoTheList() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView web = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        // The page's script interface is registered under "bqsplugin". Its method is reached by
        // reflection, made accessible first, because its class isn't visible here.
        Object bridge = shadowOf(web).getJavascriptInterface("bqsplugin");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        invoke.setAccessible(true);
        // One "down" request names two videos, the first with a space in its URL, and both must
        // end up downloaded.
        invoke.invoke(bridge, "video", "{\"op\":\"down\",\"videos\":[{\"name\":\"Clip One\",\"downUrl\":\""
                + url("video", "Clip One.mp4") + "\"},{\"name\":\"Second\",\"downUrl\":\"" + url("video", "clip2.mp4") + "\"}]}");

        DownloadDao dao = DownloadDao.getInstance(host.app);
        // queryDownloadList(3) counts finished rows, so this waits until both downloads are
        // complete.
        assertTrue(host.runUntil(() -> dao.queryDownloadList(3).size() == 2, 20000));
        // The download request also switched Main to its third tab, the download list.
        assertEquals(2, main.getTabHost().getCurrentTab());
        for (String name : new String[] {"Clip One.mp4", "clip2.mp4"}) {
            assertArrayEquals(Files.readAllBytes(new File(videos, name).toPath()),
                    Files.readAllBytes(new File(VideoCfg.fileStoreDir + name).toPath()));
            // A positive media id shows that each finished file was registered with a media entry.
            assertTrue(dao.findDownloadedItemByFileName(name).getMediaId() > 0);
        }
        // The list refreshes every 2 s, so 2.5 s ensures the rows show the finished state.
        host.runUntil(() -> false, 2500);
        ListView list = main.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Clip One", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("100%", ((TextView) row.findViewById(R.id.percent)).getText().toString());
        assertEquals("0.14M", ((TextView) row.findViewById(R.id.size)).getText().toString());
        // a tap on a finished one plays its file
        shadowOf(list).performItemClick(0);
        // Tapping a finished row starts VideoPlayer on the stored file, not on the download URL.
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(VideoCfg.fileStoreDir + "Clip One.mp4", play.getData().getPath());
    }

    @Test
    public void queueingRules() {
        // the same URL twice in one request, then again
        String u = url("video", "clip2.mp4");
        // The same video appears twice in one borqsParam request and is then queued again under
        // another show name; only one row may result, so items are kept apart by URL.
        String video = "{\"name\":\"Second\",\"downUrl\":\"" + u + "\"}";
        Intent twice = new Intent(host.app, DownloadingList.class)
                .putExtra("borqsParam", "{\"op\":\"down\",\"videos\":[" + video + "," + video + "]}");
        Robolectric.buildActivity(DownloadingList.class, twice).setup();
        queue(u, "Second again");
        assertEquals(1, DownloadDao.getInstance(host.app).queryDownloadList(null).size());

        // the queue and its states survive a restart of the service
        assertTrue(host.runUntil(() -> item(u).getStatus() == 3, 10000));
        // Destroying the service and building a fresh one shows that the list and the finished
        // state are read back from DownloadDao, not only held in memory.
        service().onDestroy();
        List<?> again = Robolectric.buildService(DownloadService.class).create().get().getDownloadList(null);
        assertEquals(1, again.size());
        assertEquals(3, ((DownloadItem) again.get(0)).getStatus());

        // After the percent-encoded name is queued, the list still holds one item, so no second
        // item comes from that URL.
        queue(url("video", "%3A%3F"), "colon");
        assertEquals(1, service().getDownloadList(null).size());
    }

    @Test
    public void pauseResumeAbortRestart() throws Exception {
        openGateContext();
        String u = url("gate", "Clip One.mp4");
        queue(u, "Clip One");
        DownloadItem item = item(u);
        File part = new File(VideoCfg.fileStoreDir + "Clip One.mp4.part");
        // The gate holds the answer after 40000 bytes, so the .part file reaching that size means
        // the download is parked mid-file.
        assertTrue(host.runUntil(() -> part.length() >= 40000, 10000));

        // pause stops it at the next chunk; resume asks for the rest with Range
        service().pauseDownload(item.getItemId());
        // The pause is requested while the transfer is blocked; releasing the gate lets the reader
        // reach its next chunk, see the pause and stop with status 2.
        open("Clip One.mp4");
        assertTrue(host.runUntil(() -> DownloadDao.getInstance(host.app).queryDownloadItem(item.getItemId()).getStatus() == 2, 10000));
        // The .part length at the pause is the offset a resume must ask for, so it is read only
        // after the paused state is stored.
        long kept = part.length();
        service().startDownload(item.getItemId());
        assertTrue(host.runUntil(() -> item.getStatus() == 3, 10000));
        // Exactly two requests were made: a whole-file one, and a resume starting at the kept
        // length.
        assertEquals(Arrays.asList("", "bytes=" + kept + "-"), ranges);
        File done = new File(VideoCfg.fileStoreDir + "Clip One.mp4");
        assertEquals(new File(videos, "Clip One.mp4").length(), done.length());

        // restart of a finished item downloads it again
        service().restartDownload(item.getItemId());
        // A third recorded request proves that the restart fetched the file again rather than
        // reusing the finished copy. Its gate is already open, so it is not held.
        assertTrue(host.runUntil(() -> item.getStatus() == 3 && ranges.size() == 3, 10000));
        assertEquals(new File(videos, "Clip One.mp4").length(), done.length());

        // abort of a finished (not running) item removes its row and files
        service().abortDownload(item.getItemId());
        // The test holds the item object from the service's list and reads its status live, but
        // the row must also be gone from DownloadDao.
        assertNull(DownloadDao.getInstance(host.app).queryDownloadItem(item.getItemId()));
        assertFalse(done.exists());
        assertNull(item(u));
    }

    @Test
    public void aDownloadRunningWhenTheServiceStopsGoesOnWhenItStartsAgain() throws Exception {
        openGateContext();
        queue(url("gate", "Clip One.mp4"), "Clip One");
        queue(url("video", "clip2.mp4"), "Second");
        File part = new File(VideoCfg.fileStoreDir + "Clip One.mp4.part");
        assertTrue(host.runUntil(() -> part.length() >= 40000, 10000));

        // the service stops while it runs, and the connection ends with the app's process
        service().onDestroy();
        // The answer is marked dropped before its gate opens, so the held handler fails instead of
        // sending the rest of the body.
        dropped.add("Clip One.mp4");
        open("Clip One.mp4");
        // Worker threads left with default "Thread-" names show the old service's downloads have
        // ended, so kept is the final .part length.
        assertTrue(host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Thread-")), 10000));
        long kept = part.length();

        // A new service finds the interrupted item and the queued clip2 in the stored list,
        // resumes the first with a Range request and runs the second.
        DownloadService again = Robolectric.buildService(DownloadService.class).create().get();
        assertTrue(host.runUntil(() -> again.getDownloadList(null).stream()
                .allMatch(i -> ((DownloadItem) i).getStatus() == 3), 10000));
        assertEquals(Arrays.asList("", "bytes=" + kept + "-"), ranges);
        for (String name : new String[] {"Clip One.mp4", "clip2.mp4"}) {
            assertArrayEquals(Files.readAllBytes(new File(videos, name).toPath()),
                    Files.readAllBytes(new File(VideoCfg.fileStoreDir + name).toPath()));
        }
    }

    @Test
    public void oneAtATimeAndAbortOfARunningOne() throws Exception {
        // A third file is written here and deleted in closeGates, so the three gated answers give
        // three items that can all be held.
        SampleVideo.write(new File(videos, "third.mp4"), 1000, 16, 16, 60000);
        openGateContext();
        for (String name : new String[] {"Clip One.mp4", "clip2.mp4", "third.mp4"}) {
            queue(url("gate", name), name);
        }
        // Of three queued items, only one runs at a time.
        assertEquals(1, service().getRunningItemCount(DownloadItem.TYPE_VIDEO));
        // the running one's id added again starts no second download of it
        DownloadItem first = item(url("gate", "Clip One.mp4"));
        // Adding the running item's id again must not start a second request; a wait of 300 ms
        // with ranges still at 1 shows none was made.
        service().addToDownload(first.getItemId(), 0, first.getUrl(), 0, first.getFileName(), first.getShowName(),
                -1, 0, first.getType(), null);
        host.runUntil(() -> false, 300);
        assertEquals(1, ranges.size());
        open("Clip One.mp4");
        assertTrue(host.runUntil(() -> item(url("gate", "Clip One.mp4")).getStatus() == 3, 10000));
        host.runUntil(() -> false, 500);
        // After the first finishes, clip2 becomes the single running item.
        assertEquals(1, service().getRunningItemCount(DownloadItem.TYPE_VIDEO));

        // abort of the running one stops it, and the next one runs
        DownloadItem running = item(url("gate", "clip2.mp4"));
        // clip2 is aborted while its answer is held, and the gate is opened only afterwards, so
        // the abort is seen by a download already in progress.
        service().abortDownload(running.getItemId());
        open("clip2.mp4");
        open("third.mp4");
        assertTrue(host.runUntil(() -> item(url("gate", "third.mp4")).getStatus() == 3, 10000));
        // running is the service's own item, so its status shows the abort (4) directly.
        assertEquals(4, running.getStatus());
        assertFalse(new File(VideoCfg.fileStoreDir + "clip2.mp4").exists());
        // Only the finished first item and third item remain in the list; the aborted one is gone
        // along with its file.
        assertEquals(2, service().getDownloadList(DownloadItem.TYPE_VIDEO).size());
    }

    @Test
    public void anAnswerWithoutALengthIsDownloadedWhole() throws Exception {
        // sent in chunks, with no Content-Length
        answer("/chunked/", ex -> {
            // sendResponseHeaders with length 0 makes the server use chunked encoding, so the
            // client gets no Content-Length and must read until the stream ends.
            byte[] all = Files.readAllBytes(new File(videos, "clip2.mp4").toPath());
            ex.getResponseHeaders().add("X-Powered-By", "Borqs");
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(all);
            ex.close();
        });
        String u = url("chunked", "clip2.mp4");
        queue(u, "Second");
        assertTrue(host.runUntil(() -> item(u).getStatus() == 3, 10000));
        assertArrayEquals(Files.readAllBytes(new File(videos, "clip2.mp4").toPath()),
                Files.readAllBytes(new File(VideoCfg.fileStoreDir + "clip2.mp4").toPath()));
    }

    @Test
    public void myDownloadTakesTheAppsMessagesAloneAndFollowsTheService() throws Exception {
        openGateContext();
        // The list is opened without an item, so it starts empty and can take queued items only
        // from broadcasts.
        DownloadingList list = Robolectric.buildActivity(DownloadingList.class).setup().get();
        host.runUntil(() -> false, 200);
        String u = url("gate", "Clip One.mp4");
        Intent msg = new Intent(Main.TAB_ACTION_MSG)
                .putExtra("borqsParam", "{\"op\":\"down\",\"videos\":[{\"name\":\"Clip One\",\"downUrl\":\"" + u + "\"}]}");

        // another app's message queues nothing
        PackageInfo other = new PackageInfo();
        // A context for a separately installed package sends the same action and payload, and the
        // receiver must ignore it because it doesn't come from the app itself.
        other.packageName = "com.example.other";
        shadowOf(host.app.getPackageManager()).installPackage(other);
        host.app.createPackageContext(other.packageName, 0).sendBroadcast(msg);
        host.runUntil(() -> false, 500);
        assertTrue(DownloadDao.getInstance(host.app).queryDownloadList(null).isEmpty());

        // the app's own does, and a cancelled one leaves the list
        host.app.sendBroadcast(msg);
        // The broadcast is the only source of items here, so one row in the list view means it was
        // queued.
        assertTrue(host.runUntil(() -> list.getListView().getCount() == 1, 5000));
        service().abortDownload(item(u).getItemId());
        // the list is refreshed every 2 s; the user drags it right after
        long end = System.currentTimeMillis() + 5000;
        // Main looper tasks run one at a time, so the 2 s refresh can empty the adapter, with a 5
        // s limit in case it never does.
        while (list.getListAdapter().getCount() != 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ListView view = list.getListView();
        // A 190-pixel drag, from y 10 to y 200, after the adapter emptied must leave the list view
        // showing no rows, not stale ones.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        assertEquals(0, view.getCount());
    }
}
