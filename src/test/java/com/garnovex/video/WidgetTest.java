package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.service.OnlineVideoListService;
import com.garnovex.video.ui.Main;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.OnlineVideoItem;
import com.garnovex.video.utils.VideoCfg;
import com.garnovex.video.widget.VideoAppWidgetProvider;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestBase {
    ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(host.app));
    }

    static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.title)).getText().toString();
    }

    static int thumbnailWidth(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth();
    }

    void stored(String title, long time) {
        OnlineVideoItem item = new OnlineVideoItem();
        item.setTitle(title);
        item.setStreamingUrl("http://" + backend.host() + "/video/" + title.replace(" ", "%20") + ".mp4");
        item.setDownUrl(item.getStreamingUrl());
        DownloadDao.getInstance(host.app).addOnlineVideoItem(item);
        host.app.getSharedPreferences("com.garnovex.video.prefs", 0).edit()
                .putLong(OnlineVideoListService.PREF_LAST_UPDATE_TIME, time).commit();
    }

    /** a widget placed on the home screen */
    int addWidget() {
        return widgets().createWidget(VideoAppWidgetProvider.class, R.layout.video_widget);
    }

    @Test
    public void widgetRotatesTheServersVideos() {
        LoginDao.getInstance(host.app).setValue("account", "passport", "pp");
        int id = addWidget();
        assertTrue(host.runUntil(() -> DownloadDao.getInstance(host.app).queryOnlineVideoList().size() == 2
                && DownloadDao.getInstance(host.app).queryOnlineVideoList().get(1).getThumbnail() != null, 10000));
        host.runUntil(() -> false, 300);
        // a widget update broadcast shows the next one too, so either may be first
        String first = title(widgets().getViewFor(id));
        String next = first.equals("Clip One") ? "clip2" : "Clip One";
        assertTrue(first.equals("Clip One") || first.equals("clip2"));
        assertEquals(70, thumbnailWidth(widgets().getViewFor(id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View widget = widgets().getViewFor(id);
        assertEquals(next, title(widget));
        assertEquals(70, thumbnailWidth(widget));

        widget.findViewById(R.id.title).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        DownloadItem item = open.getParcelableExtra("item");
        assertEquals(next, item.getShowName());
        assertEquals("http://" + backend.host() + "/video/" + next.replace(" ", "%20") + ".mp4", item.getUrl());
        // Main opened with it queues it on My download
        Main main = Robolectric.buildActivity(Main.class, open).setup().get();
        assertTrue(host.runUntil(() -> DownloadDao.getInstance(host.app).queryDownloadList(null).size() == 1, 10000));
        assertEquals(2, main.getTabHost().getCurrentTab());

        // screen off pauses the rotation, screen on goes on
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(next, title(widgets().getViewFor(id)));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, title(widgets().getViewFor(id)));
    }

    @Test
    public void widgetStartedWithoutMainFetchesFromTheConfiguredHost() {
        LoginDao.getInstance(host.app).setValue("account", "passport", "pp");
        // a new process: only Main would have loaded the config
        VideoCfg.m_strServerHost = "";
        int id = addWidget();
        assertTrue(host.runUntil(() -> title(widgets().getViewFor(id)).matches("Clip One|clip2"), 10000));
    }

    @Test
    public void storedListAndItsRefresh() {
        LoginDao.getInstance(host.app).setValue("account", "passport", "pp");
        stored("Stored one", System.currentTimeMillis());
        int id = addWidget();
        host.runUntil(() -> false, 1000);
        assertEquals("Stored one", title(widgets().getViewFor(id)));
        assertEquals(1, DownloadDao.getInstance(host.app).queryOnlineVideoList().size());
    }

    @Test
    public void staleListIsFetchedAgainWithoutDuplicates() {
        LoginDao.getInstance(host.app).setValue("account", "passport", "pp");
        stored("Clip One", System.currentTimeMillis() - 3 * 3600 * 1000);
        addWidget();
        host.runUntil(() -> false, 2000);
        assertEquals(2, DownloadDao.getInstance(host.app).queryOnlineVideoList().size());
    }

    @Test
    public void noPassportSaysNoUserAndDisabledStops() {
        // the list is held back: the text shows until one arrives
        CountDownLatch held = new CountDownLatch(1);
        answerHeld("/music/h/ophone/service/video_list.action", held, () -> {}, 503);
        int id = addWidget();
        host.runUntil(() -> false, 300);
        assertEquals(host.app.getString(R.string.widget_no_user), title(widgets().getViewFor(id)));
        held.countDown();

        // started again by the system, with no intent
        host.service(OnlineVideoListService.class).onStart(null, 9);

        new VideoAppWidgetProvider().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        host.deliverStartedServices();
        assertTrue(shadowOf(host.service(OnlineVideoListService.class)).isStoppedBySelf());
    }

    @Test
    public void afterALogoutItsClicksOpenMainWithoutTheLastVideo() {
        LoginDao.getInstance(host.app).setValue("account", "passport", "pp");
        stored("Stored one", System.currentTimeMillis());
        int id = addWidget();
        host.runUntil(() -> false, 1000);
        assertEquals("Stored one", title(widgets().getViewFor(id)));

        // the user logged out, and the service starts again
        host.service(OnlineVideoListService.class).onDestroy();
        LoginDao.getInstance(host.app).setValue("account", "passport", "");
        Robolectric.buildService(OnlineVideoListService.class,
                new Intent(VideoAppWidgetProvider.ACTION_APP_WIDGET_UPDATE)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets().getViewFor(id);
        assertEquals(host.app.getString(R.string.widget_no_user), title(widget));
        widget.findViewById(R.id.title).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertNull(open.getParcelableExtra("item"));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aFailedListFetchIsAskedAgainLater() {
        LoginDao.getInstance(host.app).setValue("account", "passport", "pp");
        // the connection drops, at each of the request's attempts, until the request fails
        answer("/music/h/ophone/service/video_list.action", ex -> ex.close());
        int id = addWidget();
        assertTrue(host.runUntil(() -> VideoCfg.m_lHostNetworkFailedCnt == 1, 20000));
        host.runUntil(() -> false, 500);
        backend.server().removeContext("/music/h/ophone/service/video_list.action");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(host.runUntil(() -> title(widgets().getViewFor(id)).matches("Clip One|clip2"), 10000));
    }
}
