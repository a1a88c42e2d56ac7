/*
 * The start (README): starts the backend stand-in on -Dport (config.properties' port by default)
 * serving the videos of -Dvideos (two sample videos when none are given), and runs ui.Main under
 * Robolectric with the host's part (AppHost). Once the Online tab has signed in, it shows each tab
 * and writes a PNG of it and the texts on screen under target/start.
 * Optional: -Dnewest=<version> -Dapk=<file> -Dnotes=<text> offers a newer version and its
 * description; -Dads=admob:100 the ad weights.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnovex.video.R;
import com.garnovex.video.ui.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        File videos = new File(System.getProperty("videos", new File(out, "videos").getPath()));
        String[] names = videos.list();
        if (names == null || names.length == 0) {
            SampleVideo.write(new File(videos, "Sample one.mp4"), 95000, 320, 240, 200000);
            SampleVideo.write(new File(videos, "Sample two.mp4"), 3725000, 640, 480, 120000);
        }
        String apk = System.getProperty("apk");
        Backend backend = new Backend(Integer.getInteger("port", 18380), videos, System.getProperty("newest"),
                apk == null ? null : new File(apk), System.getProperty("ads", "admob:25,youmi:25,smartmad:25,umeng:25"), true);
        backend.newestNotes = System.getProperty("notes", "");
        AppHost host = new AppHost();
        // a video on the phone, for All videos
        File movies = new File(android.os.Environment.getExternalStorageDirectory(), "Movies");
        SampleVideo.write(new File(movies, "On the phone.mp4"), 42000, 176, 144, 50000);
        MediaStore.scanFile(host.app.getContentResolver(), movies);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView web = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webview);
        boolean signedIn = host.runUntil(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null, 30000);
        out.mkdirs();
        StringWriter screen = new StringWriter();
        try (PrintWriter texts = new PrintWriter(screen)) {
            texts.println(signedIn ? "Online tab loaded " + Shadows.shadowOf(web).getLastLoadedUrl()
                    : "Online tab: not signed in after 30 s");
            for (int i = 0; i < 3; i++) {
                main.getTabHost().setCurrentTab(i);
                host.runUntil(() -> false, 2500);
                View root = main.getWindow().getDecorView();
                Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(png));
                try (FileOutputStream fos = new FileOutputStream(new File(out, "tab" + i + ".png"))) {
                    png.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                texts.println("== tab " + i + " (" + main.getTabHost().getCurrentTabTag() + "), target/start/tab" + i + ".png");
                printTexts(root, texts);
            }
        }
        backend.stop();
        java.nio.file.Files.write(new File(out, "screen.txt").toPath(), screen.toString().getBytes("UTF-8"));
        System.out.println(screen);
    }

    static void printTexts(View v, PrintWriter out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
