/*
 * Robolectric tests of the tabbed Main screen: its tab layout and label highlighting, what each
 * options-menu item opens or does, and how Main waits for a network link before showing its tabs.
 * Tests that need a signed-in state go through signedIn, which builds Main and waits until the
 * first tab's WebView has loaded a URL, the last step of the sign-in chain. Network state is faked
 * on the shadow ConnectivityManager by network(), and a connectivity broadcast is what reports the
 * change to the app. The main looper is idled after clicks and key events so that queued work runs
 * before the asserts.
 */
package com.garnovex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.ui.AboutActivity;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.OnlineVideo;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestBase {
    /**
     * Returns a Main whose current tab activity has loaded a page; the 20-second wait covers the
     * whole sign-in chain against the test backend, and the assert fails the test instead of
     * handing back a half-started screen.
     */
    Main signedIn() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView web = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        return main;
    }

    /**
     * Looks up the title TextView that the tab indicator holds under android.R.id.title; the same
     * view is used for both the text and the colour checks.
     */
    static TextView label(TabWidget tabs, int i) {
        return tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
    }

    @Test
    public void threeTabsWithIconAndLabelTheCurrentHighlighted() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // In the default network state the tab area shows at once and the entry view is gone, not
        // just invisible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.MainView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.EntryView).getVisibility());
        TabWidget tabs = main.getTabHost().getTabWidget();
        String[] labels = {"Online video", "All videos", "My download"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], label(tabs, i).getText().toString());
            ImageView icon = tabs.getChildTabViewAt(i).findViewById(android.R.id.icon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertNotNull(icon.getDrawable());
        }
        // Only the current tab's label takes the high colour. Tab 0 is current after setup, so
        // switching to tab 2 must swap the colours of both labels.
        int high = main.getColor(R.color.navigationHighTextColor);
        int normal = main.getColor(R.color.navigationTextColor);
        assertEquals(high, label(tabs, 0).getCurrentTextColor());
        assertEquals(normal, label(tabs, 2).getCurrentTextColor());
        main.getTabHost().setCurrentTab(2);
        assertEquals(normal, label(tabs, 0).getCurrentTextColor());
        assertEquals(high, label(tabs, 2).getCurrentTextColor());
    }

    @Test
    public void menuAboutInviteExit() {
        Main main = signedIn();
        // The cast makes shadowOf return the Activity shadow, which provides clickMenuItem.
        shadowOf((android.app.Activity) main).clickMenuItem(Main.OPTION_ITEM_ID_ABOUT);
        // Robolectric records started activities instead of launching them, so About is built by
        // hand from the recorded intent.
        Intent about = shadowOf(host.app).getNextStartedActivity();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version: 1.0", ((TextView) a.findViewById(R.id.about_version_tv)).getText().toString());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());

        shadowOf((android.app.Activity) main).clickMenuItem(Main.OPTION_ITEM_ID_INVITE);
        Intent sms = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto", sms.getData().getScheme());
        // The invite text embeds the user id stored by the sign-in chain, so the id must be
        // non-empty; the expected text ends in a space after the period.
        String userId = LoginDao.getInstance(host.app).getUserId();
        assertTrue(userId.length() > 0);
        assertEquals("Watch videos with me on Video, my user id is " + userId + ". ", sms.getStringExtra("sms_body"));

        shadowOf((android.app.Activity) main).clickMenuItem(Main.OPTION_ITEM_ID_EXIT);
        // Idling lets the confirm dialog appear before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.dialog_confirm_exit), shadowOf(ask).getMessage().toString());
        // Main is finishing only after the positive button's handler has run on the looper.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuRefreshMoreAppsAndComments() {
        Main main = signedIn();
        // Tab 0 holds an OnlineVideo, and Refresh must reload its WebView exactly once.
        OnlineVideo online = (OnlineVideo) main.getLocalActivityManager().getCurrentActivity();
        WebView web = online.findViewById(R.id.webview);
        shadowOf((android.app.Activity) main).clickMenuItem(Main.OPTION_ITEM_ID_REFRESH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Refresh is offered on the first tab only; back on another tab returns to the first
        main.getTabHost().setCurrentTab(2);
        // The menu is built by hand and both create and prepare are called, as the framework would
        // before showing it, so visibility decided in either step is checked for tab 2.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(Main.OPTION_ITEM_ID_REFRESH).isVisible());
        assertTrue(menu.findItem(Main.OPTION_ITEM_ID_ABOUT).isVisible());
        // The back key goes to the inner tab activity with a null event; after idling, Main must
        // be back on tab 0.
        main.getLocalActivityManager().getCurrentActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getTabHost().getCurrentTab());

        // More and Comments each start a standalone OnlineVideo whose page is a backend path that
        // ends with the stored passport.
        for (int item : new int[] {Main.OPTION_ITEM_ID_MORE, Main.OPTION_ITEM_ID_COMMENTS}) {
            shadowOf((android.app.Activity) main).clickMenuItem(item);
            Intent open = shadowOf(host.app).getNextStartedActivity();
            // With true as the default, this fails both when the tabflag extra is missing and when
            // it is true.
            assertFalse(open.getBooleanExtra("tabflag", true));
            OnlineVideo page = Robolectric.buildActivity(OnlineVideo.class, open).setup().get();
            WebView pageWeb = page.findViewById(R.id.webview);
            assertTrue(host.runUntil(() -> shadowOf(pageWeb).getLastLoadedUrl() != null, 10000));
            String path = item == Main.OPTION_ITEM_ID_MORE ? "/mobile/softwaredownload/clientlist.action"
                    : "/mobile/customservice/executeask.action";
            assertTrue(shadowOf(pageWeb).getLastLoadedUrl().startsWith("http://" + backend.host() + path));
            assertTrue(shadowOf(pageWeb).getLastLoadedUrl().endsWith("borqsPassport=" + LoginDao.getInstance(host.app).getPassportLocal()));
        }
    }

    /**
     * True installs a connected Wi-Fi NetworkInfo as the active network; false sets null, which
     * ConnectivityManager reports as no network.
     */
    void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void noNetworkFor30sClosesMain() {
        network(false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // A short pause lets Main reach its waiting state, with the entry view and the loading
        // ProgressDialog showing.
        host.runUntil(() -> false, 300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.EntryView).getVisibility());
        assertEquals(host.app.getString(R.string.dialog_loading), shadowOf((android.app.ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // Advancing the looper clock by 30 seconds runs Main's delayed work, after which it must
        // be finishing and have shown the connect-failed toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(main.isFinishing());
        assertEquals(host.app.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionInTimeShowsTheTabsAndRunsTheChain() {
        network(false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        host.runUntil(() -> false, 300);
        // Changing the shadow alone is not observed; the CONNECTIVITY_ACTION broadcast carrying
        // the new NetworkInfo is what tells the app.
        network(true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        WebView web = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.MainView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.EntryView).getVisibility());
        // The same 30-second advance that closes an offline Main must neither finish this one nor
        // show a toast once it has connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(main.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
