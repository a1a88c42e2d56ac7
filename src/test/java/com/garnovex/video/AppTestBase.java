/*
 * Gives every app test a fresh app and one shared HTTP backend. Before each test, the app's
 * singletons are nulled by reflection and VideoCfg's static settings are reset; then a new host is
 * built and the config is loaded from it. Tests add path handlers through answer. After each test,
 * the app's worker threads are awaited and those handlers removed, so the next test starts clean.
 */
package com.garnovex.video;

import android.os.Environment;

import com.garnovex.common.task.TaskEngine;
import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.dao.VideoDao;
import com.garnovex.video.network.DataConnectionMgr;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.service.DownloadService;
import com.garnovex.video.utils.VideoCfg;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;
import host.Backend;
import host.SampleVideo;

/**
 * Runs each test on a fresh app: the app's singletons and settings are cleared (Robolectric keeps
 * static state between tests), the backend stand-in serves two videos on config.properties' port,
 * and the host's part is set up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so that the server and its sample files are built once and shared by every test of
     * the run.
     */
    protected static Backend backend;
    protected static File videos;
    protected AppHost host;
    final List<String> answered = new ArrayList<String>();

    /** the backend answers the path, and the paths below it, with the handler until the test ends */
    protected void answer(String path, HttpHandler handler) {
        try {
            // HttpServer allows one handler per path, so an earlier one is removed first;
            // removeContext throws IllegalArgumentException when none is set.
            backend.server().removeContext(path);
        } catch (IllegalArgumentException e) {
            // none yet
        }
        backend.server().createContext(path, handler);
        answered.add(path);
    }

    /** ... with this status and body, its own host's mark, and the header name-value pairs */
    protected void answer(String path, int status, String body, String... header) {
        answer(path, ex -> {
            ex.getResponseHeaders().add("X-Powered-By", "Borqs");
            // Names and values go in pairs; an odd last name is ignored.
            for (int i = 0; i + 1 < header.length; i += 2) {
                ex.getResponseHeaders().add(header[i], header[i + 1]);
            }
            byte[] bytes = body.getBytes();
            // -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of unknown
            // length.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
    }

    /**
     * ... with this status, no body and the header name-value pairs, once held is counted down (10 s
     * at most); asked runs as each request comes in
     */
    protected void answerHeld(String path, CountDownLatch held, Runnable asked, int status, String... header) {
        answer(path, ex -> {
            // Runs before the wait so the test can see the request arrive while its answer is
            // still held.
            asked.run();
            try {
                // The await result is ignored, so a timeout answers just as a count-down does.
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            for (int i = 0; i + 1 < header.length; i += 2) {
                ex.getResponseHeaders().add(header[i], header[i + 1]);
            }
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
    }

    /**
     * The app's own threads (unnamed) finish and TaskEngine's queue is done, so that none reaches
     * into the next test's app.
     */
    @After
    public void letTheAppsThreadsEnd() {
        // TaskEngine is never reset, so its one worker and its queue outlive the test; the queue
        // is read by reflection instead.
        java.util.Collection<?> queue = ReflectionHelpers.getField(TaskEngine.getInstance(), "m_queue");
        // && binds tighter than ||, so any thread named Thread-… blocks the finish, while the
        // TaskEngine thread blocks it only when not WAITING, i.e. while it runs a task.
        host.runUntil(() -> queue.isEmpty() && Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getName().startsWith("Thread-") || t.getName().equals("TaskEngine") && t.getState() != Thread.State.WAITING), 20000);
        for (String path : answered) {
            try {
                backend.server().removeContext(path);
            } catch (IllegalArgumentException e) {
                // it removed itself
            }
        }
    }

    @Before
    public void setUpApp() throws Exception {
        for (Class<?> c : new Class<?>[] {LoginDao.class, DownloadDao.class, NetworkMgr.class, DataConnectionMgr.class}) {
            // Nulling each singleton's field keeps an instance built for an earlier test's app
            // from being reused; the field name differs per class.
            ReflectionHelpers.setStaticField(c, "_instance", null);
        }
        ReflectionHelpers.setStaticField(VideoDao.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DownloadService.class, "m_instance", null);
        VideoCfg.m_strChannel = "";
        VideoCfg.m_strAdCfg = "";
        VideoCfg.m_lLastAdCfgFetchTS = 0L;
        VideoCfg.m_mapBackHost = new HashMap<String, String>();
        VideoCfg.m_lstBackHostUrls = new ArrayList<String>();
        VideoCfg.m_strHostReachCheckUrl = "";
        VideoCfg.m_lHostNetworkFailedTS = 0L;
        VideoCfg.m_lHostNetworkFailedCnt = 0L;
        VideoCfg.m_mapFE = new TreeMap<String, String>();
        VideoCfg.fileStoreDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobee/video/";
        // Only the first test creates the backend and the sample videos.
        if (backend == null) {
            videos = Files.createTempDirectory("videos").toFile();
            SampleVideo.write(new File(videos, "Clip One.mp4"), 65000, 320, 240, 150000);
            SampleVideo.write(new File(videos, "clip2.mp4"), 3725000, 640, 480, 90000);
            backend = new Backend(18380, videos, null, null, "admob:25,youmi:25,smartmad:25,umeng:25", true);
        }
        host = new AppHost();
        // The host must exist first, because load is given host.app.
        VideoCfg.load(host.app);
    }
}
