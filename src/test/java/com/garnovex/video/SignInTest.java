/*
 * Tests of the sign-in chain that starting OnlineVideo sets off: fetching function entries,
 * registering an account, logging on through a digest challenge, storing the passport and loading
 * the start page with it. Single tasks are also run directly through TaskServiceTest.run, to check
 * how server faults map to errcode and errmsg and how the logon handles cookies, the challenge and
 * a truncated answer. The observable results are the URL loaded in the WebView and the values kept
 * by LoginDao, while answer() replaces the backend's reply for one path.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.ui.OnlineVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestBase {
    /**
     * Each call builds a fresh OnlineVideo, which starts the chain again, and returns its WebView.
     */
    WebView startOnline() {
        OnlineVideo online = Robolectric.buildActivity(OnlineVideo.class).setup().get();
        return online.findViewById(R.id.webview);
    }

    @Test
    public void chainLoadsThePageWithTheStoredPassport() {
        WebView web = startOnline();
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));

        LoginDao dao = LoginDao.getInstance(host.app);
        String passport = dao.getPassportLocal();
        assertTrue(passport.length() > 0);
        // The start page is the video.action path on the backend host with recent=1 and
        // needmenu=true, and the passport is appended last.
        assertEquals("http://" + backend.host() + "/music/h/ophone/video.action?recent=1&needmenu=true&borqsPassport="
                + passport, shadowOf(web).getLastLoadedUrl());
        // A successful chain stores the logon entry path under the functionentry group and leaves
        // account state "3"; TaskServiceTest expects logout to change it to "2".
        assertEquals("/svc/logon.action", dao.getValue("functionentry", "logon"));
        assertEquals("3", dao.getValue("account", "state"));

        // a later start, entries fresh and a passport stored, goes straight to the page
        int users = backend.users.size();
        WebView again = startOnline();
        assertTrue(host.runUntil(() -> shadowOf(again).getLastLoadedUrl() != null, 10000));
        assertTrue(shadowOf(again).getLastLoadedUrl().endsWith("borqsPassport=" + passport));
        assertEquals(users, backend.users.size());
    }

    @Test
    public void loginRefusedTwiceStopsTheChain() throws Exception {
        // the account the server hands out is one it doesn't know at logon
        answer("/svc/reginnsp.action", 200, "<r><status>0</status><username>nobody</username><password>x</password></r>");
        WebView web = startOnline();
        // The logon name is saved before the logon fails, which shows the chain reached that step.
        // The further 1.5 seconds give any retry time to run, yet no page loads and the passport
        // stays empty.
        assertTrue(host.runUntil(() -> "nobody".equals(LoginDao.getInstance(host.app).getLogonName()), 10000));
        host.runUntil(() -> false, 1500);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("", LoginDao.getInstance(host.app).getPassportLocal());
        // the screen closes: in a tab, it asks Main to exit
        assertTrue(host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "MAIN_TAB_ACTION_EXIT".equals(i.getAction())), 5000));
    }

    @Test
    public void serverFaultsEndTheTaskWithTheirCodes() throws Exception {
        // Each fault maps as follows. A 500 gives -5 with the status appended to the message, and
        // a 401 gives -2 with an empty message. The X-Updating header gives -4 even with status
        // 200 and a well-formed body, and an unparseable body gives -1. In every case no logon
        // entry may be stored.
        Object[][] faults = {
                // status, body, headers, errcode, errmsg
                {500, "", new String[0], -5, host.app.getString(R.string.error_server_return_error) + " 500"},
                {401, "", new String[0], -2, ""},
                {200, "<a/>", new String[] {"X-Updating", "true"}, -4, host.app.getString(R.string.error_server_maintaining)},
                {200, "not xml", new String[0], -1, host.app.getString(R.string.error_server_return_illformed)},
        };
        for (Object[] f : faults) {
            answer("/phone/services", (Integer) f[0], (String) f[1], (String[]) f[2]);
            Bundle answer = TaskServiceTest.run(host, "sys", "checkfunctionentry");
            // The assert message joins status and body so a failure shows which row broke.
            assertEquals(f[0] + " " + f[1], f[3], answer.getInt("errcode"));
            assertEquals(f[4], answer.getString("errmsg"));
            assertFalse(LoginDao.getInstance(host.app).getGroupValues("functionentry").containsKey("logon"));
        }
    }

    @Test
    public void loginStartsAFreshSessionAndAnswersTheChallenge() throws Exception {
        // the entries are fetched, and an earlier answer set a cookie
        TaskServiceTest.run(host, "sys", "checkfunctionentry");
        // The Set-Cookie on the version answer lets the test check that the later logon does not
        // send this cookie.
        answer("/svc/clientversion.action", 200, "<v/>", "Set-Cookie", "sid=old");
        TaskServiceTest.run(host, "sys", "checkversion");
        // the logon's challenge names its realm last
        List<String> cookies = new ArrayList<String>();
        List<String> auths = new ArrayList<String>();
        String[] answerBody = {"<result><status>0</status><passport>p1</passport></result>"};
        // The handler plays both sides of the digest exchange. A request without Authorization has
        // its Cookie header recorded and gets a 401 whose challenge lists nonce, opaque and realm
        // in that order. A request with Authorization is recorded and gets the current body.
        answer("/svc/logon.action", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            ex.getResponseHeaders().add("X-Powered-By", "Borqs");
            if (auth == null) {
                // String.valueOf turns a missing Cookie header into "null", so the list never
                // holds null.
                cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                ex.getResponseHeaders().add("WWW-Authenticate", "Digest nonce=\"n1\", opaque=\"o1\", realm=\"r1\"");
                ex.sendResponseHeaders(401, -1);
            } else {
                auths.add(auth);
                byte[] bytes = answerBody[0].getBytes();
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
        Bundle answer = TaskServiceTest.run(host, "user", "login");
        assertEquals(answer.getString("errmsg"), 0, answer.getInt("errcode"));
        // The first logon request must not carry the earlier cookie, and the Authorization header
        // must put the realm right before the nonce, though the challenge named the realm last.
        assertFalse(cookies.get(0), cookies.get(0).contains("sid=old"));
        assertTrue(auths.get(0), auths.get(0).contains("realm=\"r1\", nonce=\"n1\""));
        assertEquals("p1", LoginDao.getInstance(host.app).getPassportLocal());

        // an answer cut off signs nobody in
        answerBody[0] = "<result><status>0</status><passport>p2</passport><username>u";
        Bundle cut = TaskServiceTest.run(host, "user", "login");
        assertEquals(-1, cut.getInt("errcode"));
        assertEquals(host.app.getString(R.string.error_server_return_illformed), cut.getString("errmsg"));
        assertEquals("p1", LoginDao.getInstance(host.app).getPassportLocal());
    }
}
