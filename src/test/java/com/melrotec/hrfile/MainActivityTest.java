/*
 * Drives MainActivity under Robolectric the way a user would. A file is written to a temporary
 * folder, the kind's button is clicked, and the recorded ACTION_OPEN_DOCUMENT request is answered
 * with that file's Uri. Results are checked through the summary text and through private ChartView
 * fields read by reflection, so renaming those fields breaks these tests. The static helpers pick,
 * click, type, summary and find are shared with the launcher.
 */
package com.melrotec.hrfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh activity per test, since JUnit builds a new instance for each test method.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void heartRateDaysAndToggle() throws Exception {
        // The second segment's mask for slot 5 starts 24 + 5 * 32 bytes into the segment. The
        // first day averages 60 and 80 to 70.
        Bin f = new Bin(24 + 2 * 1560).u32(16, 2).u32(24, 20240301).bits(48, 60, 80)
                .u32(24 + 1560, 20240302).bits(24 + 1560 + 24 + 5 * 32, 100);
        open("心率", f.b);
        assertEquals("2024-03-01  最低 60  平均 70  最高 80", summary());
        // Day buttons are labelled by short date, so clicking "03-02" shows the second day.
        click("03-02");
        assertEquals("2024-03-02  最低 100  平均 100  最高 100", summary());
        assertEquals(false, chartField("lineMode"));
        // Toggling redraws the shown day, so the chart's flag flips straight away.
        click("折线/柱状");
        assertEquals(true, chartField("lineMode"));
        assertEquals(1, chartField("mode"));
        assertTrue(hasData());
    }

    @Test
    public void bloodOxygenDay() throws Exception {
        // A single 832-byte record with no declared count still yields one day. Slot 0 averages 96
        // and slot 3 holds 98, which gives an average of 97 and a current value of 98.
        open("血氧", new Bin(832).u32(32, 20240301).bits(64, 95, 97).bits(64 + 3 * 16, 98).b);
        assertEquals("2024-03-01  最低 95  平均 97  最高 98  当前 98", summary());
        assertEquals(0, chartField("auxKind"));
        assertTrue(hasData());
    }

    @Test
    public void stressDay() throws Exception {
        open("压力", new Bin(832).u32(32, 20240301).bits(64 + 16, 30).b);
        assertEquals("2024-03-01  最低 30  平均 30  最高 30  当前 30", summary());
        assertEquals(1, chartField("auxKind"));
        assertEquals(2, chartField("mode"));
    }

    @Test
    public void stressDistributionAttachesInEitherOrder() throws Exception {
        // One distribution record, with the date at 24 and four counts from 36.
        byte[] dist = new Bin(52).u32(16, 1).u32(24, 20240301).u32(36, 10).u32(40, 20).u32(44, 30).u32(48, 40).b;
        byte[] stress = new Bin(832).u32(32, 20240301).bits(64, 30).b;
        open("压力分布", dist);
        assertEquals("压力分布\n2024-03-01  10/20/30/40", summary());
        open("压力", stress);
        assertTrue(summary().endsWith("分布 10/20/30/40"));

        // A second activity repeats the loads in the other order. The distribution's own summary
        // replaces the day text, so the day button is clicked to show the attached values.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(second, "压力", stress);
        open(second, "压力分布", dist);
        click(second, "03-01");
        assertTrue(summary(second).endsWith("分布 10/20/30/40"));
    }

    @Test
    public void sleepTotalsAsDayBars() throws Exception {
        // Record length 28 is written at offset 14. The two sessions of 27000 s and 1800 s total
        // 28800 s, shown as 8:00 and as a 480-minute bar.
        Bin f = new Bin(68).u16(14, 28).u32(16, 2).u32(24, 20240301).u32(28, 7 * 3600 + 1800).u32(32, 1000)
                .u32(28 + 24, 20240301).u32(28 + 28, 1800).u32(28 + 32, 3000);
        open("睡眠", f.b);
        assertEquals("睡眠\n2024-03-01  2 段  8:00", summary());
        assertArrayEquals(new int[]{480}, (int[]) chartField("dayValues"));
        assertArrayEquals(new String[]{"03-01"}, (String[]) chartField("dayLabels"));
    }

    @Test
    public void sleepStages() throws Exception {
        int t = 1700000000;
        // Three 12-byte segments from offset 5: 3600 s of stage 2, 600 s of stage 0 and 3000 s of
        // stage 3.
        Bin f = new Bin(5 + 36).u32(5, t).u32(9, t + 3600).u32(13, 2)
                .u32(17, t + 3600).u32(21, t + 4200).u32(25, 0)
                .u32(29, t + 4200).u32(33, t + 7200).u32(37, 3);
        open("睡眠分期", f.b);
        assertEquals("睡眠 1:50\n清醒 0:10  REM 0:00  浅睡 1:00  深睡 0:50\n清醒次数 1", summary());
    }

    @Test
    public void restingHeartRate() throws Exception {
        // 44 bytes hold exactly one 20-byte record from offset 24.
        open("静息心率", new Bin(44).u32(24, 20240301).u16(34, 58).b);
        assertEquals("静息心率\n2024-03-01  58", summary());
        assertArrayEquals(new int[]{58}, (int[]) chartField("dayValues"));
        assertArrayEquals(new String[]{"03-01"}, (String[]) chartField("dayLabels"));
    }

    @Test
    public void stepsRecordedOrRefused() throws Exception {
        type("8000");
        assertTrue(summary().endsWith("步数 8000"));
        assertArrayEquals(new int[]{8000}, (int[]) chartField("dayValues"));
        // Rejected text raises a toast and leaves the earlier summary and bars in place.
        type("abc");
        assertEquals("步数无效", ShadowToast.getTextOfLatestToast());
        assertTrue(summary().endsWith("步数 8000"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pulseHeaderAnimates() throws Exception {
        PulseView pulse = find(activity.getWindow().getDecorView(), PulseView.class, null);
        // Advancing the main looper 800 ms runs the header's animation, so its phase has moved off
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNotEquals(0f, (float) field(pulse, "phase"), 0.001f);
        pulse.draw(new Canvas(Bitmap.createBitmap(200, 64, Bitmap.Config.ARGB_8888)));
        assertEquals(36, ((Paint) field(pulse, "glow")).getAlpha());
    }

    @Test
    public void emptyOrUnreadableFileShowsEmptyChart() throws Exception {
        // One all-zero segment has no valid date, so there are no day buttons and the chart is
        // empty. The missing file makes the content resolver throw, which leads to the toast.
        open("心率", new Bin(24 + 1560).b);
        assertEquals("暂无数据", summary());
        assertFalse(hasData());
        pick(activity, "心率", new File(tmp.getRoot(), "missing.bin"));
        assertEquals("读取失败", ShadowToast.getTextOfLatestToast());
        assertEquals("暂无数据", summary());
    }

    private void open(String kind, byte[] bytes) throws Exception {
        open(activity, kind, bytes);
    }

    private void open(MainActivity a, String kind, byte[] bytes) throws Exception {
        // Each call creates a new temp file, so repeated loads never share a path.
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        pick(a, kind, file);
    }

    /** Clicks the kind's button and answers the system picker with the file. */
    static void pick(MainActivity a, String kind, File file) {
        click(a, kind);
        // The shadow records the started picker intent instead of launching it. The reply goes
        // back through onActivityResult with RESULT_OK.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void type(String text) {
        type(activity, text);
    }

    static void type(Activity a, String text) {
        // Takes the first EditText in the tree, which is the step input, the only one in the
        // layout.
        find(a.getWindow().getDecorView(), EditText.class, null).setText(text);
        click(a, "记录步数");
    }

    private void click(String text) {
        click(activity, text);
    }

    static void click(Activity a, String text) {
        // find returns null when no button has that exact text, which makes this line throw.
        // Idling the looper runs posted work before the caller checks results.
        find(a.getWindow().getDecorView(), Button.class, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary() throws Exception {
        return summary(activity);
    }

    static String summary(MainActivity a) throws Exception {
        // Reads the activity's private summary TextView by reflection.
        return ((TextView) field(a, "summary")).getText().toString();
    }

    private Object chartField(String name) throws Exception {
        return field(field(activity, "chart"), name);
    }

    private boolean hasData() throws Exception {
        // hasData is private on ChartView, so it is made accessible and called reflectively.
        Method m = ChartView.class.getDeclaredMethod("hasData");
        m.setAccessible(true);
        return (boolean) m.invoke(field(activity, "chart"));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so fields inherited from a
        // superclass are not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** First view of the type, and with the text when one is given, depth first. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // A view is checked before its children, so the first match in tree order wins. When text
        // is given, the requested type must be a TextView subclass for the cast.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
