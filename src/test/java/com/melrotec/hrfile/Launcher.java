/*
 * The start command's host, not a test (surefire leaves it out): Robolectric plays Android's part.
 * It starts MainActivity with native graphics, clicks through the arguments of ./start, answers
 * the system picker with the named files, prints the summary and any Toast after each argument,
 * and draws the window into a PNG.
 */
package com.melrotec.hrfile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class Launcher {
    private static final Map<String, String> KINDS = Map.of("hr", "心率", "spo2", "血氧", "stress", "压力",
            "stressdist", "压力分布", "sleep", "睡眠", "stage", "睡眠分期", "rest", "静息心率");

    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the arguments travel as a property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String arg : System.getProperty("start.args").split("\n")) {
            if (arg.isEmpty()) continue;
            int toasts = ShadowToast.shownToastCount();
            String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.substring(key.length() == arg.length() ? arg.length() : key.length() + 1);
            if (KINDS.containsKey(key)) MainActivityTest.pick(activity, KINDS.get(key), new File(value).getAbsoluteFile());
            else if (key.equals("day")) MainActivityTest.click(activity, value);
            else if (key.equals("line")) MainActivityTest.click(activity, "折线/柱状");
            else if (key.equals("steps")) MainActivityTest.type(activity, value);
            else throw new IllegalArgumentException("unknown argument: " + arg);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(arg + "\n" + MainActivityTest.summary(activity));
            if (ShadowToast.shownToastCount() > toasts) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
