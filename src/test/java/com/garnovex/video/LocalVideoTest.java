/*
 * Checks the local video screens against sample files written to external storage and indexed with
 * MediaStore.scanFile. VideoList lists all videos with type and duration, plays a tapped one in
 * VideoPlayer, and offers details and delete through its context menu. VideoDirList groups videos
 * by folder with counts and opens a VideoList filtered to one folder. Downloaded files take the
 * show name stored in DownloadDao. The helpers read rows by building each adapter view directly,
 * and menuItem supplies the context-menu info that a long press on a row would carry.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garnovex.video.dao.DownloadDao;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.VideoControl;
import com.garnovex.video.ui.VideoDetailsActivity;
import com.garnovex.video.ui.VideoDirList;
import com.garnovex.video.ui.VideoList;
import com.garnovex.video.ui.VideoPlayer;
import com.garnovex.video.utils.DownloadItem;
import com.garnovex.video.utils.VideoCfg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import host.SampleVideo;

public class LocalVideoTest extends AppTestBase {
    File root, alpha, beta, gamma;

    @Before
    public void videosInTwoFolders() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // The second argument is the duration in ms: 65000 ms is 65 s, listed as 1:05, and 3725000
        // ms is 3725 s, or 1 h 2 min 5 s, listed as 1:02:05.
        alpha = SampleVideo.write(new File(root, "Movies/Alpha.mp4"), 65000, 320, 240, 20000);
        beta = SampleVideo.write(new File(root, "Movies/Beta.mp4"), 3725000, 640, 480, 2000000);
        gamma = SampleVideo.write(new File(root, "DCIM/Gamma.mp4"), 5000, 176, 144, 1000);
        // Scanning the root registers all three files, across both folders.
        MediaStore.scanFile(host.app.getContentResolver(), root);
    }

    /** title, type and duration of each row, by title */
    static Map<String, String> rows(ListView list) {
        // Rows are keyed by title, so tests can look up a video without depending on the list's
        // order.
        Map<String, String> ret = new HashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ret.put(text(row, R.id.name), text(row, R.id.type) + " " + text(row, R.id.duration));
        }
        return ret;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 when no row has the title; the delete check uses that.
     */
    static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list), R.id.name).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    static RoboMenuItem menuItem(int id, int position) {
        // Menu item id 1 deletes and id 2 shows details, both acting on the row at position.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The position is passed as both position and id, and no target view is given.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void allVideosPlayDetailsAndDelete() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Tab 1 of Main holds VideoList, which becomes the current local activity.
        main.getTabHost().setCurrentTab(1);
        VideoList videoList = (VideoList) main.getLocalActivityManager().getCurrentActivity();
        ListView list = videoList.getListView();
        Map<String, String> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals("video/mp4 1:05", rows.get("Alpha"));
        assertEquals("video/mp4 1:02:05", rows.get("Beta"));

        // a tap plays it, the progress indicator showing until it is prepared
        shadowOf(list).performItemClick(position(list, "Alpha"));
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(alpha.getPath(), play.getData().getPath());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        VideoView video = player.findViewById(R.id.surface_view);
        assertEquals(View.VISIBLE, player.findViewById(R.id.progress_indicator).getVisibility());
        // The prepared callback is invoked by hand, because no real media player prepares the file
        // here.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.progress_indicator).getVisibility());
        assertTrue(video.isPlaying());

        videoList.onContextItemSelected(menuItem(2, position(list, "Beta")));
        Activity details = Robolectric.buildActivity(VideoDetailsActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        assertEquals("Name: Beta", text(details.getWindow().getDecorView(), R.id.name));
        assertEquals("Location: " + beta.getPath(), text(details.getWindow().getDecorView(), R.id.location));
        assertEquals("Type: video/mp4", text(details.getWindow().getDecorView(), R.id.type));
        assertEquals("Duration: 1:02:05", text(details.getWindow().getDecorView(), R.id.duration));
        // Size is in MB to two places: 2000000 bytes divided by 1048576 is about 1.907, shown as
        // 1.91M.
        assertEquals("Size: 1.91M", text(details.getWindow().getDecorView(), R.id.size));
        assertEquals("Resolution: 640x480", text(details.getWindow().getDecorView(), R.id.resl));
        // lastModified is cut to whole seconds, because the shown time has no milliseconds.
        assertEquals("Modified: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(beta.lastModified() / 1000 * 1000)),
                text(details.getWindow().getDecorView(), R.id.modify_time));

        videoList.onContextItemSelected(menuItem(1, position(list, "Alpha")));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.delete_video), shadowOf(ask).getMessage().toString());
        // Confirming the dialog deletes both the file and its row; the 200 ms wait lets the list
        // reload before the checks.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> false, 200);
        assertFalse(alpha.exists());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(-1, position(list, "Alpha"));
    }

    @Test
    public void foldersWithCountsOpenTheirVideos() {
        VideoDirList dirs = Robolectric.buildActivity(VideoDirList.class).setup().get();
        ListView list = dirs.getListView();
        Map<String, String> counts = new HashMap<String, String>();
        // Folder rows are keyed by their full path, with the number of videos in each.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            counts.put(text(row, R.id.name), text(row, R.id.number));
        }
        assertEquals("2", counts.get(new File(root, "Movies").getPath()));
        assertEquals("1", counts.get(new File(root, "DCIM").getPath()));

        int movies = 0;
        // Finds the Movies row by scanning, because the order of the folders isn't fixed.
        while (!text(list.getAdapter().getView(movies, null, list), R.id.name).endsWith("Movies")) {
            movies++;
        }
        shadowOf(list).performItemClick(movies);
        Intent open = shadowOf(host.app).getNextStartedActivity();
        VideoList filtered = Robolectric.buildActivity(VideoList.class, open).setup().get();
        // The filtered list shows its folder's path as the subtitle and lists only that folder's
        // two videos.
        assertEquals(new File(root, "Movies").getPath(), text(filtered.getWindow().getDecorView(), R.id.sub_title));
        assertEquals(2, rows(filtered.getListView()).size());
        assertTrue(rows(filtered.getListView()).containsKey("Beta"));
    }

    @Test
    public void downloadedFileShowsItsShowNameAndDurationsRead() throws Exception {
        SampleVideo.write(new File(VideoCfg.fileStoreDir + "dl.mp4"), 1000, 16, 16, 100);
        // A finished download row for dl.mp4 makes VideoList show its stored show name instead of
        // the file's title.
        DownloadItem done = new DownloadItem(1, 3, "http://x/dl.mp4", 0, "dl.mp4", "A Fine Show", 100, 100, 1, "");
        DownloadDao.getInstance(host.app).addDownloadItem(done);
        MediaStore.scanFile(host.app.getContentResolver(), new File(VideoCfg.fileStoreDir));
        VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
        assertTrue(rows(list.getListView()).containsKey("A Fine Show"));

        // Durations are cut to whole seconds: 59999 ms shows as 0:59. The hour field appears only
        // from 3600000 ms, as 1:00:00, so 3599000 ms stays 59:59.
        assertEquals("0:59", VideoControl.formatDuration(host.app, 59999));
        assertEquals("59:59", VideoControl.formatDuration(host.app, 3599000));
        assertEquals("1:00:00", VideoControl.formatDuration(host.app, 3600000));
    }
}
