/*
 * Checks that every activity inflates the views it looks up, by creating each screen and asserting
 * that each listed id resolves. It also covers UpgradeActivity closing when no url is given, and
 * the widget layout built through RemoteViews.
 */
package com.garnovex.video;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garnovex.video.ui.AboutActivity;
import com.garnovex.video.ui.DownloadedList;
import com.garnovex.video.ui.DownloadingList;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.MyVideo;
import com.garnovex.video.ui.OnlineVideo;
import com.garnovex.video.ui.UpgradeActivity;
import com.garnovex.video.ui.VideoDetailsActivity;
import com.garnovex.video.ui.VideoDirList;
import com.garnovex.video.ui.VideoList;
import com.garnovex.video.ui.VideoPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTestBase {
    @Test
    public void eachScreenFindsItsViews() {
        // The LinkedHashMap keeps the screens in the listed order, so the first failure reported
        // is the first broken screen in this list.
        Map<Class<? extends Activity>, int[]> screens = new LinkedHashMap<>();
        screens.put(Main.class, new int[] {R.id.MainView, R.id.EntryView, android.R.id.tabhost});
        screens.put(OnlineVideo.class, new int[] {R.id.webview, R.id.progressbar_layer, R.id.progress_bg, R.id.progress_cnt, R.id.ad_import});
        screens.put(VideoList.class, new int[] {android.R.id.list, R.id.back, R.id.myvideo, R.id.sub_title});
        screens.put(VideoDirList.class, new int[] {android.R.id.list, R.id.sub_title});
        screens.put(DownloadingList.class, new int[] {android.R.id.list, android.R.id.empty, R.id.sub_title});
        screens.put(DownloadedList.class, new int[] {android.R.id.list, R.id.sub_title});
        screens.put(MyVideo.class, new int[] {R.id.MainView, R.id.EntryView, R.id.local_list, R.id.download_list, R.id.back});
        screens.put(AboutActivity.class, new int[] {R.id.back, R.id.myvideo, R.id.about_version_tv});
        screens.put(VideoDetailsActivity.class, new int[] {R.id.thrumb, R.id.name, R.id.location, R.id.type,
                R.id.duration, R.id.size, R.id.resl, R.id.modify_time});
        screens.put(VideoPlayer.class, new int[] {R.id.root, R.id.surface_view, R.id.progress_indicator});
        for (Map.Entry<Class<? extends Activity>, int[]> s : screens.entrySet()) {
            // Every intent gets the same local http mp4 data URI, so any screen that reads a data
            // URI while being created has one. Screens that don't read it are unaffected.
            Intent i = new Intent(host.app, s.getKey()).setData(Uri.parse("http://127.0.0.1/v.mp4"));
            // Only create() runs, so this exercises the layout inflation and view lookups done on
            // creation, not start or resume work.
            Activity a = Robolectric.buildActivity(s.getKey(), i).create().get();
            for (int id : s.getValue()) {
                // The failure message names the screen and the missing resource id in hex.
                assertNotNull(s.getKey().getSimpleName() + " " + Integer.toHexString(id), a.findViewById(id));
            }
        }
        // without a url the upgrade screen says so and closes
        assertTrue(Robolectric.buildActivity(UpgradeActivity.class).create().get().isFinishing());

        // Applying the RemoteViews inflates the widget layout under a throwaway FrameLayout. The
        // checks then cover each view's type and that the root background is a plain colour.
        View widget = new RemoteViews(host.app.getPackageName(), R.layout.video_widget)
                .apply(host.app, new FrameLayout(host.app));
        assertTrue(widget.findViewById(R.id.icon) instanceof ImageView);
        assertTrue(widget.findViewById(R.id.thumbnail) instanceof ImageView);
        assertTrue(widget.findViewById(R.id.title) instanceof TextView);
        assertTrue(widget.getBackground() instanceof ColorDrawable);
    }
}
