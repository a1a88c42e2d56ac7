/*
 * Tests of the MyVideo hub and the DownloadedList screen. They check the timed entry image giving
 * way to the lists, which screen each list row launches, and DownloadedList's title and its button
 * back to Main. opened() clicks a row and returns the class name of the next recorded started
 * activity, so each call uses up exactly one started intent.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnovex.video.ui.DownloadedList;
import com.garnovex.video.ui.DownloadingList;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.MyVideo;
import com.garnovex.video.ui.OnlineVideo;
import com.garnovex.video.ui.VideoDirList;
import com.garnovex.video.ui.VideoList;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyVideoTest extends AppTestBase {
    /**
     * Clicks the row at position through the ListView shadow and names the activity it started; it
     * fails with a null pointer if the click started nothing.
     */
    String opened(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entryImageThenRowsOpeningTheirScreens() {
        // MyVideo is opened with a JSON request in an extra whose op is show and whose view is
        // myvideo.
        Intent show = new Intent(host.app, MyVideo.class).putExtra("borqsParam", "{\"op\":\"show\",\"view\":\"myvideo\"}");
        MyVideo my = Robolectric.buildActivity(MyVideo.class, show).setup().get();
        assertEquals(View.VISIBLE, my.findViewById(R.id.EntryView).getVisibility());
        assertEquals(View.INVISIBLE, my.findViewById(R.id.MainView).getVisibility());
        // Three seconds of looper time end the entry image. Before that, MainView is INVISIBLE
        // rather than GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, my.findViewById(R.id.EntryView).getVisibility());
        assertEquals(View.VISIBLE, my.findViewById(R.id.MainView).getVisibility());

        ListView downloads = my.findViewById(R.id.download_list);
        ListView local = my.findViewById(R.id.local_list);
        // The row view comes straight from the adapter, so its label can be read without a layout
        // pass.
        TextView first = downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.name);
        assertEquals("My download", first.getText().toString());
        // Download row 0 opens DownloadingList, and local rows 0, 1 and 2 open OnlineVideo,
        // VideoList and VideoDirList in that order, so reordering the rows breaks these checks.
        assertEquals(DownloadingList.class.getName(), opened(downloads, 0));
        assertEquals(OnlineVideo.class.getName(), opened(local, 0));
        assertEquals(VideoList.class.getName(), opened(local, 1));
        assertEquals(VideoDirList.class.getName(), opened(local, 2));

        // The button that leads to MyVideo is disabled on MyVideo itself, and back finishes the
        // screen.
        assertFalse(my.findViewById(R.id.myvideo).isEnabled());
        my.findViewById(R.id.back).performClick();
        assertTrue(my.isFinishing());
    }

    @Test
    public void downloadedListTitleAndMyVideoToMain() {
        // Without a title extra the sub-title is "My download"; with one, the extra's text is
        // shown instead.
        DownloadedList plain = Robolectric.buildActivity(DownloadedList.class).setup().get();
        assertEquals("My download", ((TextView) plain.findViewById(R.id.sub_title)).getText().toString());
        Intent titled = new Intent(host.app, DownloadedList.class).putExtra("title", "Finished");
        DownloadedList list = Robolectric.buildActivity(DownloadedList.class, titled).setup().get();
        assertEquals("Finished", ((TextView) list.findViewById(R.id.sub_title)).getText().toString());

        // The MyVideo button on the list starts Main and finishes the list in the same click.
        list.findViewById(R.id.myvideo).performClick();
        Intent main = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
