package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.garnovex.common.service.IBkService;
import com.garnovex.common.service.IBkServiceCallback;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.service.TaskService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskServiceTest extends AppTestBase {
    final List<Bundle> answers = new ArrayList<Bundle>();
    final IBkServiceCallback callback = new IBkServiceCallback.Stub() {
        @Override
        public void callback(Bundle param) {
            answers.add(param);
        }
    };

    IBkService service() {
        return IBkService.Stub.asInterface(host.service(TaskService.class).onBind(null));
    }

    static Bundle request(String obj, String action) {
        Bundle b = new Bundle();
        b.putString("__obj", obj);
        b.putString("__action", action);
        return b;
    }

    /** starts one task through the service's binder and waits for its answer */
    static Bundle run(host.AppHost host, String obj, String action) throws Exception {
        TaskServiceTest t = new TaskServiceTest();
        t.host = host;
        IBkService svc = t.service();
        svc.startTask(request(obj, action), svc.registerCallback(t.callback));
        host.runUntil(() -> !t.answers.isEmpty(), 10000);
        return t.answers.get(0);
    }

    @Test
    public void logoutClearsPasswordAndPassport() throws Exception {
        LoginDao dao = LoginDao.getInstance(host.app);
        dao.setValue("account", "userpassword", "secret");
        dao.setValue("account", "passport", "pp");
        dao.setValue("account", "state", "3");
        IBkService svc = service();
        int cb = svc.registerCallback(callback);

        int taskId = svc.startTask(request("user", "logout"), cb);

        assertTrue(host.runUntil(() -> !answers.isEmpty(), 5000));
        assertEquals(taskId, answers.get(0).getInt("taskid"));
        assertEquals(0, answers.get(0).getInt("errcode"));
        assertEquals("", dao.getUserPassword());
        assertEquals("", dao.getPassportLocal());
        assertEquals("2", dao.getValue("account", "state"));
        assertNotNull(answers.get(0).getString("__action"));
    }
}
