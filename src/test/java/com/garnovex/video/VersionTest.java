/*
 * Tests the version check that follows sign-in and UpgradeActivity's download. When the backend
 * reports a newer version, an AlertDialog offers it with its notes. Accepting starts
 * UpgradeActivity, which saves the APK under VideoCfg.fileStoreDir and starts an ACTION_VIEW
 * install intent for the saved file. The backend fields newestVersion, apk and newestNotes are
 * shared state, so tests that set them reset them in finally, or later tests would still see a
 * newer version.
 */
package com.garnovex.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.garnovex.video.dao.LoginDao;
import com.garnovex.video.ui.OnlineVideo;
import com.garnovex.video.ui.UpgradeActivity;
import com.garnovex.video.utils.VideoCfg;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VersionTest extends AppTestBase {
    /**
     * Starting OnlineVideo runs the sign-in chain, and the dialog tests then wait for the version
     * check that follows it.
     */
    void signIn() {
        WebView web = Robolectric.buildActivity(OnlineVideo.class).setup().get().findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // The seeded random bytes make the payload reproducible for the byte-for-byte check, and
        // the temp file's name becomes the saved file's name.
        File apk = Files.createTempFile("video-9.9", ".apk").toFile();
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        backend.newestVersion = "9.9";
        backend.apk = apk;
        backend.newestNotes = "Faster downloads";
        try {
            signIn();
            assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message is "New version", the version, "is available. " and then the notes.
            assertEquals("New version 9.9 is available. Faster downloads", shadowOf(dialog).getMessage().toString());
            // The check records its timestamp in the config group.
            assertNotNull(LoginDao.getInstance(host.app).getValue("config", "last_check_version_ts"));

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent[] install = new Intent[1];
            // The one-element array lets the polling lambda keep the intent it found, since a
            // lambda may only capture effectively final locals.
            assertTrue(host.runUntil(() -> (install[0] = shadowOf(host.app).getNextStartedActivity()) != null, 1000));
            assertEquals(UpgradeActivity.class.getName(), install[0].getComponent().getClassName());
            // The recorded intent is not launched by Robolectric, so UpgradeActivity is built from
            // it here and then starts the download.
            Robolectric.buildActivity(UpgradeActivity.class, install[0]).setup();
            assertTrue(host.runUntil(() -> (install[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000));
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            File got = new File(install[0].getData().getPath());
            // The saved path is fileStoreDir joined directly to the served file's name, with no
            // separator added between them.
            assertEquals(VideoCfg.fileStoreDir + apk.getName(), got.getPath());
            assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        } finally {
            backend.newestVersion = null;
            backend.apk = null;
            backend.newestNotes = null;
        }
    }

    @Test
    public void noDialogWhenNotNewerOrOnError() throws Exception {
        signIn();
        // With the backend's default version there is nothing newer, so after a 1.5-second pause
        // no dialog may exist.
        host.runUntil(() -> false, 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A result of "error" fails checkversion with -1 and "server: error", even though the
        // version offered is higher.
        answer("/svc/clientversion.action", 200, "<v><result>error</result><version>9.9</version></v>");
        Bundle answer = TaskServiceTest.run(host, "sys", "checkversion");
        assertEquals(-1, answer.getInt("errcode"));
        assertEquals("server: error", answer.getString("errmsg"));
    }

    @Test
    public void failedDownloadSaysSoAndCloses() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing
        // listening, so the download's connection is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Intent i = new Intent(host.app, UpgradeActivity.class).putExtra("url", "http://127.0.0.1:" + closedPort + "/v.apk");
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, i).setup().get();
        // The failed download closes the screen within 15 seconds and shows the upgrade-failed
        // toast.
        assertTrue(host.runUntil(upgrade::isFinishing, 15000));
        assertEquals(host.app.getString(R.string.dialog_upgrade_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPartOfMoreDigitsIsNewer() throws Exception {
        // With 1.9 installed, 1.10 must count as newer, so each dot-separated part is compared as
        // a number (10 > 9), not as text. With empty notes, the message ends in a space.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = "1.9";
        backend.newestVersion = "1.10";
        backend.apk = Files.createTempFile("video-1.10", ".apk").toFile();
        backend.newestNotes = "";
        try {
            signIn();
            assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            assertEquals("New version 1.10 is available. ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            backend.newestVersion = null;
            backend.apk = null;
            backend.newestNotes = null;
        }
    }

    @Test
    public void anApkSentWithoutALengthIsOfferedWhole() throws Exception {
        byte[] bytes = new byte[50000];
        new java.util.Random(3).nextBytes(bytes);
        answer("/chunked/", ex -> {
            ex.getResponseHeaders().add("X-Powered-By", "Borqs");
            // A length of 0 makes the JDK HttpServer send the body chunked, with no
            // Content-Length, so the client has to read to the end of the stream.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        Intent i = new Intent(host.app, UpgradeActivity.class).putExtra("url", "http://" + backend.host() + "/chunked/v.apk");
        Robolectric.buildActivity(UpgradeActivity.class, i).setup();
        Intent[] install = new Intent[1];
        assertTrue(host.runUntil(() -> (install[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The saved file must hold all 50000 bytes, showing the missing length did not cut the
        // download short.
        assertArrayEquals(bytes, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }
}
