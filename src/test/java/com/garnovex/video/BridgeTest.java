/*
 * Drives the page bridge objects bqsplugin and bqssys directly by reflection, as the page's script
 * would, then checks the activities, intents and dialog that result. Each test starts once Main's
 * first page has loaded. The calls take effect only while the WebView shows one of the app's own
 * pages.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garnovex.video.ui.DownloadingList;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.MyVideo;
import com.garnovex.video.ui.OnlineVideo;
import com.garnovex.video.ui.VideoPlayer;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's calls to bqsplugin and bqssys, as its script makes them. */
public class BridgeTest extends AppTestBase {
    Main main;
    WebView web;

    @Before
    public void signIn() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Main hosts its pages in a child activity, so the WebView is taken from the current
        // child.
        web = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webview);
        // The page loads asynchronously; the test waits up to 20 s for the first URL and fails if
        // none comes.
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
    }

    Object call(String object, String method, String... args) throws Exception {
        // This is the object the WebView registered under the given name; its method is looked up
        // by name and by a parameter list of as many Strings as there are args.
        Object bridge = shadowOf(web).getJavascriptInterface(object);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // setAccessible lets the call reach a public method whose class is not public.
        m.setAccessible(true);
        // Returns the bridge method's result, or null for a void method.
        return m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void playOpensThePlayerOnTheStream() throws Exception {
        String stream = "http://" + backend.host() + "/video/clip2.mp4";
        call("bqsplugin", "invoke", "video", "{\"op\":\"play\",\"videos\":[{\"name\":\"two\",\"streamingUrl\":\"" + stream + "\"}]}");
        // getNextStartedActivity takes the app's started intents in order, so each check consumes
        // the intent that the preceding call started.
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(stream, play.getData().toString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void showBackhomeAndBrowser() throws Exception {
        String param = "{\"op\":\"show\",\"view\":\"myvideo\"}";
        call("bqsplugin", "invoke", "video", param);
        Intent show = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MyVideo.class.getName(), show.getComponent().getClassName());
        assertEquals(param, show.getStringExtra("borqsParam"));

        call("bqssys", "invoke_browser", "http://" + backend.host() + "/mobile/softwaredownload/clientlist.action");
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("/mobile/softwaredownload/clientlist.action", view.getData().getPath());

        call("bqsplugin", "invoke", "video", "{\"op\":\"backhome\"}");
        // Idling the main looper runs any work the call posted there before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertEquals(host.app.getString(R.string.dialog_confirm_exit), shadowOf(ask).getMessage().toString());
    }

    @Test
    public void getInfoAnswers() throws Exception {
        // The expected values match the test device's configuration; an unknown name gives an
        // empty string rather than null.
        assertEquals("1.0", call("bqssys", "get_info", "client_version"));
        assertEquals("en", call("bqssys", "get_info", "display_lang"));
        assertEquals("35", call("bqssys", "get_info", "sdk_ver"));
        assertEquals("false", call("bqssys", "get_info", "is_oms"));
        assertEquals("true", call("bqssys", "get_info", "has_sdcard"));
        assertEquals("320", call("bqssys", "get_info", "display_width"));
        assertEquals("1.0", call("bqssys", "get_info", "display_density"));
        assertEquals("", call("bqssys", "get_info", "imsi"));
        assertEquals("", call("bqssys", "get_info", "no such name"));
    }

    @Test
    public void gobackStepsOverRepeatedUrls() throws Exception {
        String a = "http://" + backend.host() + "/music/h/ophone/video.action?a";
        String b = "http://" + backend.host() + "/music/h/ophone/video.action?b";
        // the pages the user went through (the host's WebView loads none itself)
        for (String u : new String[] {shadowOf(web).getLastLoadedUrl(), a, b, b}) {
            shadowOf(web).pushEntryToHistory(u);
        }
        call("bqsplugin", "goback");
        assertEquals(a, web.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void aPageFromElsewhereGetsNoPassportAndNoBridge() throws Exception {
        String elsewhere = "http://elsewhere.example/page.html";
        String ours = shadowOf(web).getLastLoadedUrl();
        // a link to it loads as it is: the app doesn't load it with the passport
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, elsewhere));
        assertEquals(ours, shadowOf(web).getLastLoadedUrl());

        // Loading it directly makes it the current page, which is the state in which the bridge
        // calls below are checked.
        web.loadUrl(elsewhere);
        // Once a foreign page is current, get_info answers "", and the browser and show calls
        // start nothing; the single null check below covers both calls.
        assertEquals("", call("bqssys", "get_info", "client_version"));
        call("bqssys", "invoke_browser", "http://elsewhere.example/x");
        call("bqsplugin", "invoke", "video", "{\"op\":\"show\",\"view\":\"myvideo\"}");
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void downOnAPageOpenedOnItsOwnOpensMyDownload() throws Exception {
        // The extras open OnlineVideo by itself on the given page, not through Main.
        Intent i = new Intent(host.app, OnlineVideo.class).putExtra("tabflag", false)
                .putExtra("strAuthorUrl", "http://" + backend.host() + "/mobile/softwaredownload/clientlist.action");
        web = Robolectric.buildActivity(OnlineVideo.class, i).setup().get().findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        String param = "{\"op\":\"down\",\"videos\":[{\"name\":\"two\",\"downUrl\":\"http://" + backend.host() + "/video/clip2.mp4\"}]}";
        call("bqsplugin", "invoke", "video", param);
        // From such a page, the down op opens DownloadingList and hands it the param as received.
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DownloadingList.class.getName(), open.getComponent().getClassName());
        assertEquals(param, open.getStringExtra("borqsParam"));
    }
}
