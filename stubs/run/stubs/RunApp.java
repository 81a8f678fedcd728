/*
 * Starts the app under Robolectric, its host here, with the stand-ins: the viewer service
 * replacement on a data folder made for the camera's serial, and the SyreLio camera stand-in
 * attached with a frame made for it. Prints each screen the app passes through, presses Trial on
 * the trial screen, counts the frames that reach the picture and saves a screenshot.
 * Run: mvn -q test -Dtest=RunApp   (screenshot: target/run/screen.png)
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.obnetro.ThermViewer.MainActivity;
import com.obnetro.ThermViewer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import syrelio.sdk.WCFService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private static final int SERIAL = 123456789;

    @Test
    public void run() throws Exception {
        File run = new File("target/run").getAbsoluteFile();
        if (run.exists()) {
            // Each run starts from an empty folder: a phone without the camera's device data.
            try (Stream<Path> old = Files.walk(run.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        File sdcard = new File(run, "sdcard");
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Cameras.makeDeviceData(new File(run, "service/" + SERIAL));
        ViewerService service = new ViewerService(new File(run, "service"), 0);
        service.start();
        WCFService.ThermviewerServer = service.url();
        Cameras.attach(RuntimeEnvironment.getApplication(), Cameras.SYRELIO_VID, Cameras.SYRELIO_PID, "", "SyreLio");
        Cameras.makeSyreLioFrame(new File(run, "frame.raw"), SERIAL);
        System.out.println("Viewer service replacement: " + service.url());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screens screens = new Screens(activity);
        if (!screens.until(R.id.ontrial_lay, 30)) {
            throw new AssertionError("The trial screen did not show");
        }
        System.out.println("Pressing " + ((TextView) activity.findViewById(R.id.ontrial_trial_button)).getText());
        activity.findViewById(R.id.ontrial_trial_button).performClick();
        screens.until(0, 3);

        View root = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream(new File(run, "screen.png"))) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + new File(run, "screen.png"));
        controller.pause().stop().destroy();
        service.stop();
    }

    /** Prints the visible start-up layout and its text each time they change. */
    static final class Screens {
        private final MainActivity activity;
        private String last = "";

        Screens(MainActivity activity) {
            this.activity = activity;
        }

        /** Runs the app's main looper until layout (0: none) shows, for at most seconds. */
        boolean until(int layout, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (System.currentTimeMillis() < end) {
                while (!looper.isIdle()) {
                    looper.runOneTask();
                    print();
                }
                looper.idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                print();
                if (layout != 0 && visible(layout)) return true;
            }
            return false;
        }

        /** Prints the screen when its layout, its main text or the download's quarter changes. */
        private void print() {
            String screen = "Serial: " + text(R.id.wellcom_serial) + "\n  ";
            if (visible(R.id.default_lay)) screen += "default layout: " + text(R.id.textView_default);
            else if (visible(R.id.donwload_lay)) screen += "download layout: " + text(R.id.textView_rec);
            else if (visible(R.id.retry_lay)) screen += "retry layout: " + text(R.id.textViewRetry);
            else if (visible(R.id.ontrial_lay)) screen += "trial layout: " + text(R.id.textViewontrial);
            else screen += "picture on the player" + (((TextureView) activity.findViewById(R.id.player)).getBitmap() != null ? ", frames drawn" : "");
            String key = screen;
            String progress = text(R.id.textView_perc);
            if (visible(R.id.donwload_lay) && progress.endsWith("%")) {
                screen += ", " + progress;
                key += Integer.parseInt(progress.replace("%", "")) / 25;
            }
            if (!key.equals(last)) System.out.println(screen);
            last = key;
        }

        private boolean visible(int id) {
            return activity.findViewById(id).getVisibility() == View.VISIBLE;
        }

        private String text(int id) {
            return String.valueOf(((TextView) activity.findViewById(id)).getText());
        }
    }
}
