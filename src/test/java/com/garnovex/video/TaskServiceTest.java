/*
 * Tests TaskService through its AIDL binder. A task is requested with a Bundle naming an object
 * and an action, and its answer comes back to a registered IBkServiceCallback as a Bundle with
 * taskid, __action, errcode and errmsg. answers collects every callback Bundle in order, and the
 * static run() lets the other test classes run one task and wait for its answer. The tests cover
 * logout's effect on the stored account, which task each object and action reaches, cancelling a
 * queued task, and delivery to unregistered and dead callbacks.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.garnovex.common.service.IBkService;
import com.garnovex.common.service.IBkServiceCallback;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.service.TaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskServiceTest extends AppTestBase {
    /**
     * Every Bundle the service passes to callback is appended here; tests clear it between tasks
     * and poll until it is non-empty.
     */
    final List<Bundle> answers = new ArrayList<Bundle>();
    final IBkServiceCallback callback = new IBkServiceCallback.Stub() {
        @Override
        public void callback(Bundle param) {
            answers.add(param);
        }
    };

    IBkService service() {
        // Binds TaskService through the host and wraps the returned binder with asInterface, so
        // calls go through the same stub interface a client would use.
        return IBkService.Stub.asInterface(host.service(TaskService.class).onBind(null));
    }

    /**
     * The __obj and __action keys are what pick the task to run.
     */
    static Bundle request(String obj, String action) {
        Bundle b = new Bundle();
        b.putString("__obj", obj);
        b.putString("__action", action);
        return b;
    }

    /** starts one task through the service's binder and waits for its answer */
    static Bundle run(host.AppHost host, String obj, String action) throws Exception {
        // A throwaway instance supplies its own answers list and callback, and the caller's host
        // is copied in so service() binds within the caller's app.
        TaskServiceTest t = new TaskServiceTest();
        t.host = host;
        IBkService svc = t.service();
        // registerCallback returns an id, and startTask takes that id to choose where the answer
        // goes.
        svc.startTask(request(obj, action), svc.registerCallback(t.callback));
        // The wait's result isn't checked; if no answer arrives within 10 seconds, get(0) throws
        // IndexOutOfBoundsException instead.
        host.runUntil(() -> !t.answers.isEmpty(), 10000);
        return t.answers.get(0);
    }

    @Test
    public void logoutClearsPasswordAndPassport() throws Exception {
        LoginDao dao = LoginDao.getInstance(host.app);
        dao.setValue("account", "userpassword", "secret");
        dao.setValue("account", "passport", "pp");
        // State "3" is the value the sign-in chain leaves; logout must move it to "2" and blank
        // the password and passport.
        dao.setValue("account", "state", "3");
        IBkService svc = service();
        int cb = svc.registerCallback(callback);

        int taskId = svc.startTask(request("user", "logout"), cb);

        assertTrue(host.runUntil(() -> !answers.isEmpty(), 5000));
        // The answer carries the same id that startTask returned.
        assertEquals(taskId, answers.get(0).getInt("taskid"));
        assertEquals(0, answers.get(0).getInt("errcode"));
        assertEquals("", dao.getUserPassword());
        assertEquals("", dao.getPassportLocal());
        assertEquals("2", dao.getValue("account", "state"));
        assertNotNull(answers.get(0).getString("__action"));
    }

    @Test
    public void eachObjectAndActionReachesItsTask() throws Exception {
        IBkService svc = service();
        int cb = svc.registerCallback(callback);
        // An unknown object starts nothing, and startTask returns -1.
        assertEquals(-1, svc.startTask(request("nosuch", "logout"), cb));

        // object, action, errcode
        Object[][] tasks = {{"sys", "checkfunctionentry", 0}, {"user", "auto_reg", 0}, {"user", "login", -1},
                {"sys", "checkversion", 0}, {"sys", "checkadcfg", 0}, {"download", "mt_download", 0}};
        for (Object[] t : tasks) {
            answers.clear();
            int id = svc.startTask(request((String) t[0], (String) t[1]), cb);
            // Real task ids are positive, which keeps them apart from the -1 and 0 results seen in
            // this test.
            assertTrue(id > 0);
            assertTrue(t[1] + "", host.runUntil(() -> !answers.isEmpty(), 10000));
            Bundle a = answers.get(0);
            assertEquals(id, a.getInt("taskid"));
            assertEquals(t[1], a.getString("__action"));
            assertEquals(t[1] + " " + a.getString("errmsg"), t[2], a.getInt("errcode"));
            if ("login".equals(t[1])) {
                // no name or password given
                assertEquals(host.app.getString(R.string.error_auth_failed), a.getString("errmsg"));
            } else if ("checkversion".equals(t[1])) {
                assertEquals("1.0", ((Bundle) a.getParcelableArray("retdataarr")[0]).getString("retversion"));
            }
        }

        // the network-failed notice below the threshold only counts
        answers.clear();
        // This notice returns 0 instead of a task id, and the failure counter in the config group
        // goes from unset to "1".
        assertEquals(0, svc.startTask(request("sys", "action_sys_ntf_networkfailed"), cb));
        assertEquals("1", LoginDao.getInstance(host.app).getValue("config", "host_failed_cnt"));
    }

    @Test
    public void aQueuedTaskCancelledBeforeItRunsSendsNothing() throws Exception {
        // the first task's answer is held, so the second waits in the queue
        CountDownLatch held = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        // The /ad_cfg/ reply waits on the latch, and each request that reaches it increments asked
        // before a 404 is sent.
        answerHeld("/ad_cfg/", held, asked::incrementAndGet, 404, "X-Powered-By", "Borqs");
        IBkService svc = service();
        int cb = svc.registerCallback(callback);
        int first = svc.startTask(request("sys", "checkadcfg"), cb);
        // Waiting until the first request reaches the backend ensures the first task is running,
        // so the second is still queued when it is cancelled.
        assertTrue(host.runUntil(() -> asked.get() == 1, 5000));
        svc.cancelTask(svc.startTask(request("sys", "checkadcfg"), cb));
        held.countDown();

        assertTrue(host.runUntil(() -> !answers.isEmpty(), 5000));
        // An extra second gives a cancelled task time to show up late; the backend still saw one
        // request, and only the first task answered.
        host.runUntil(() -> false, 1000);
        assertEquals(1, asked.get());
        assertEquals(1, answers.size());
        assertEquals(first, answers.get(0).getInt("taskid"));
    }

    @Test
    public void unregisteredAndDeadCallbacksGetNothing() throws Exception {
        IBkService svc = service();
        int cb = svc.registerCallback(callback);
        // After unregistering the callback, a task started with its old id delivers nothing.
        svc.unregisterCallback(callback);
        svc.startTask(request("user", "logout"), cb);
        host.runUntil(() -> false, 1000);
        assertTrue(answers.isEmpty());

        int[] calls = new int[1];
        // This callback throws DeadObjectException. The second task started with its id gets no
        // call, so the service stops delivering to it after the first failed delivery.
        int dead = svc.registerCallback(new IBkServiceCallback.Stub() {
            @Override
            public void callback(Bundle param) throws RemoteException {
                calls[0]++;
                throw new DeadObjectException();
            }
        });
        svc.startTask(request("user", "logout"), dead);
        assertTrue(host.runUntil(() -> calls[0] == 1, 5000));
        svc.startTask(request("user", "logout"), dead);
        host.runUntil(() -> false, 1000);
        assertEquals(1, calls[0]);
    }
}
