/*
 * Checks how the app gets around a failing server host. VideoCfg counts failures against its own
 * host with a timestamp, and LoginDao keeps these values under "config". GetMobeeHostTask and
 * CheckMobeeHostBlock pick from VideoCfg's backup URL list or backup host map. A second Backend
 * acts as the backup host; its /backup/ context always answers 404 and records each path, so tests
 * can see which backup URL was asked and how the list was reordered. A last test checks that
 * NetworkMgr's shared client answers two overlapping requests.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garnovex.common.task.TaskEngine;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.network.AbstractHttpHandler;
import com.garnovex.video.network.NetworkMgr;
import com.garnovex.video.service.CheckMobeeHostBlock;
import com.garnovex.video.service.GetMobeeHostTask;
import com.garnovex.video.ui.OnlineVideo;
import com.garnovex.video.utils.VideoCfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Backend;

public class HostBlockTest extends AppTestBase {
    /** the backup host, on a second loopback port */
    Backend backup;
    final List<String> backupRequests = new ArrayList<String>();

    @Before
    public void backupHost() throws Exception {
        // A new Backend is created before each test and stopped after it, so backupRequests and
        // the saved backup URLs never carry over between tests.
        backup = new Backend(0, videos, null, null, "admob:100", true);
        backup.server().createContext("/backup/", ex -> {
            backupRequests.add(ex.getRequestURI().getPath());
            // The status is 404 with -1 as the length, which means no body, so every backup URL
            // fails.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // The list is saved as well as set, because the tasks read and write the persisted copy
        // under "back_host_urls".
        VideoCfg.m_lstBackHostUrls = new ArrayList<String>(Arrays.asList(
                "http://" + backup.host() + "/backup/first.html", "http://" + backup.host() + "/backup/second.html"));
        VideoCfg.saveCfg(host.app);
    }

    @After
    public void stopBackup() {
        backup.stop();
    }

    String saved(String name) {
        return LoginDao.getInstance(host.app).getValue("config", name);
    }

    @Test
    public void failuresPastAnHourBlockTheHostAndRunTheNetworkFailedTask() {
        VideoCfg.m_lHostNetworkFailedCnt = 3;
        // Three failures whose timestamp is two hours old are past the one-hour mark, so the next
        // failure counts as a blocked host.
        VideoCfg.m_lHostNetworkFailedTS = System.currentTimeMillis() - 2 * 3600 * 1000L;
        VideoCfg.saveCfg(host.app);
        // the function entries fail once
        answer("/phone/services", ex -> {
            // The handler removes itself on its first call, so only the first function-entry
            // request gets the 500; later ones no longer reach this handler.
            backend.server().removeContext("/phone/services");
            ex.getResponseHeaders().add("X-Powered-By", "Borqs");
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });

        WebView web = Robolectric.buildActivity(OnlineVideo.class).setup().get().findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        // -10 started the network-failed task, which asked the first backup URL and, failing,
        // moved it to the end; its answer ran the chain again, whose success reset the count
        assertEquals(Arrays.asList("/backup/first.html"), backupRequests);
        // With two entries, index 1 is the end of the list, where the failed first URL was moved.
        assertEquals("http://" + backup.host() + "/backup/first.html", VideoCfg.m_lstBackHostUrls.get(1));
        assertEquals("0", saved("host_failed_cnt"));
    }

    @Test
    public void countsAndGetMobeeHostTask() throws Exception {
        // an own-host failure is counted and saved, a success resets it
        VideoCfg.m_lHostNetworkFailedCnt = 1;
        VideoCfg.m_lHostNetworkFailedTS = System.currentTimeMillis();
        // A 500 for the version check makes checkversion fail with errcode -5, which raises the
        // stored count from 1 to 2.
        answer("/svc/clientversion.action", 500, "");
        assertEquals(-5, TaskServiceTest.run(host, "sys", "checkversion").getInt("errcode"));
        assertEquals("2", saved("host_failed_cnt"));
        // Any successful request resets both the count and the timestamp to 0.
        assertEquals(0, TaskServiceTest.run(host, "sys", "checkfunctionentry").getInt("errcode"));
        assertEquals("0", saved("host_failed_cnt"));
        assertEquals("0", saved("host_failed_ts"));

        // GetMobeeHostTask's answer doesn't parse (its key is hidden): it moves its URL to the end
        boolean[] done = new boolean[1];
        // The callback only sets the flag, so the test waits on done before reading the error
        // code.
        GetMobeeHostTask get = new GetMobeeHostTask(host.app, task -> done[0] = true);
        TaskEngine.getInstance().addTaskTail(get, 2);
        assertTrue(host.runUntil(() -> done[0], 10000));
        assertEquals(-5, get.getErrorCode());
        // A failed answer moves the URL that was asked from the front of the list to the back, so
        // the saved, comma-joined list now starts with second.html.
        assertEquals("http://" + backup.host() + "/backup/second.html," + "http://" + backup.host() + "/backup/first.html",
                saved("back_host_urls"));
    }

    @Test
    public void checkMobeeHostBlockSwitchesToAnUnusedBackupHost() {
        VideoCfg.m_mapBackHost = new HashMap<String, String>();
        // The own host is marked "1" and the backup "0", and the check must switch to the host
        // marked "0".
        VideoCfg.m_mapBackHost.put(backend.host(), "1");
        VideoCfg.m_mapBackHost.put(backup.host(), "0");
        VideoCfg.m_strHostReachCheckUrl = "http://" + backend.host() + "/music/h/ophone/video.action";
        // A high failure count with a reach-check URL on the own host makes the check run its
        // switch, which then resets the count.
        VideoCfg.m_lHostNetworkFailedCnt = 5;
        boolean[] done = new boolean[1];
        CheckMobeeHostBlock check = new CheckMobeeHostBlock(host.app, task -> done[0] = true);
        TaskEngine.getInstance().addTaskTail(check, 2);
        assertTrue(host.runUntil(() -> done[0], 10000));
        assertEquals(0, check.getErrorCode());
        assertEquals(backup.host(), VideoCfg.m_strServerHost);
        assertEquals(backup.host(), saved("server_host"));
        // The service entry is rebuilt from the new host, not left on the old one.
        assertEquals("http://" + backup.host() + "/phone/services", VideoCfg.m_strServiceEntry);
        assertEquals("0", saved("host_failed_cnt"));
    }

    /** a handler that keeps the answer's status, or the error code when there is one */
    static class Kept extends AbstractHttpHandler {
        /**
         * The field is volatile because onFinish writes it on the request's thread while the test
         * thread reads it.
         */
        volatile int result = 0;

        Kept() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void onFinish() {
            // A nonzero error code wins over the HTTP status, so a transport failure is never
            // reported as 200.
            result = nErrorCode != 0 ? nErrorCode : nStatusCode;
        }
    }

    @Test
    public void twoRequestsAtOnceThroughTheSharedClientAreBothAnswered() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        // answerHeld calls asked::countDown when the request arrives and holds the answer until
        // held is released.
        answerHeld("/held", held, asked::countDown, 200, "X-Powered-By", "Borqs");
        String base = "http://" + backend.host();
        Kept first = new Kept();
        Kept second = new Kept();
        Thread t = new Thread(() -> {
            try {
                // Exceptions are wrapped, but they don't fail the test from this thread; the check
                // on first.result catches a lost answer.
                NetworkMgr.getInstance(host.app).doRequestURL("GET", base + "/held", null, null, first, false, "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        // The second request is sent only once the first has reached the server, so both are in
        // flight at the same time.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // This call runs on the test thread while the first request is still held, and it must
        // return with an answer before the first is released.
        NetworkMgr.getInstance(host.app).doRequestURL("GET", base + "/music/h/ophone/video.action", null, null, second, false, "");
        held.countDown();
        t.join(10000);
        assertEquals(200, second.result);
        // first is checked after the join, once its thread has finished.
        assertEquals(200, first.result);
    }
}
