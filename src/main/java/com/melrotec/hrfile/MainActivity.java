/*
 * The start screen: one button per file kind opens the system picker, the picked file's bytes go
 * to that kind's parser, and the result is shown in the chart views and a summary line. Heart-rate
 * and aux files also fill a row of day buttons; a stress-distribution file is attached to the
 * stress days of the same dates.
 */
package com.melrotec.hrfile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds at most one day list on screen at a time. Loading heart-rate data nulls the aux list, and
 * loading blood-oxygen or stress data nulls the heart-rate list. The last stress list and every
 * distribution entry stay across loads, so the two can be joined whichever file comes first.
 */
public class MainActivity extends Activity {
    /**
     * Button i sends request code i + 1, so this order must stay in step with the REQ_ constants
     * below; swapping one entry sends that file to another parser. The tests and the launcher also
     * find these buttons by their exact text.
     */
    private static final String[] KINDS = {"心率", "血氧", "压力", "压力分布", "睡眠", "睡眠分期", "静息心率"};
    private static final int REQ_HR = 1, REQ_SPO2 = 2, REQ_STRESS = 3, REQ_DIST = 4, REQ_SLEEP = 5, REQ_STAGE = 6, REQ_REST = 7;

    private ChartView chart;
    private StageChartView stageChart;
    private TextView summary;
    private LinearLayout dayRow;
    private EditText stepsInput;
    /**
     * Passed to the chart only from showDay; the bar views ignore it, so a toggle while bars are
     * shown takes effect at the next day shown.
     */
    private boolean line = false;
    private List<AlgoParser.HrDay> hrDays;
    private List<AlgoParser.AuxDay> auxDays;
    /**
     * May be the same list object as auxDays, so distributions attached here also appear on the
     * days being browsed.
     */
    private List<AlgoParser.AuxDay> stressDays;
    /**
     * Keyed by date code and holds the entries of every distribution file loaded so far. A later
     * file replaces the values for any date it repeats, and the map is never cleared.
     */
    private final Map<Integer, int[]> dist = new HashMap<>();
    /** Index of the heart-rate or aux day on the chart, -1 while the chart shows something else. */
    private int dayIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        // -1 is MATCH_PARENT, so the header spans the full width at a fixed 64 dp.
        root.addView(new PulseView(this), new LinearLayout.LayoutParams(-1, dp(64)));

        LinearLayout kinds = new LinearLayout(this);
        for (int i = 0; i < KINDS.length; i++) {
            // Request codes start at 1, so the first label maps to REQ_HR.
            final int request = i + 1;
            Button b = new Button(this);
            b.setText(KINDS[i]);
            b.setOnClickListener(v -> pick(request));
            kinds.addView(b);
        }
        Button toggle = new Button(this);
        toggle.setText("折线/柱状");
        toggle.setOnClickListener(v -> {
            line = !line;
            // Only a day view is redrawn; the other views leave dayIndex at -1 and just keep the
            // new flag.
            if (dayIndex >= 0) showDay(dayIndex);
        });
        kinds.addView(toggle);
        HorizontalScrollView kindScroll = new HorizontalScrollView(this);
        kindScroll.addView(kinds);
        root.addView(kindScroll);

        dayRow = new LinearLayout(this);
        HorizontalScrollView dayScroll = new HorizontalScrollView(this);
        dayScroll.addView(dayRow);
        root.addView(dayScroll);

        summary = new TextView(this);
        summary.setTextColor(0xFFE5E7EB);
        summary.setText("暂无数据");
        root.addView(summary);
        chart = new ChartView(this);
        root.addView(chart, new LinearLayout.LayoutParams(-1, dp(220)));
        stageChart = new StageChartView(this);
        root.addView(stageChart, new LinearLayout.LayoutParams(-1, dp(150)));

        LinearLayout stepRow = new LinearLayout(this);
        stepsInput = new EditText(this);
        stepsInput.setHint("步数");
        stepsInput.setTextColor(0xFFE5E7EB);
        stepsInput.setHintTextColor(0xFF737B92);
        // Width 0 with weight 1 lets the input take the room the button leaves; -2 is
        // WRAP_CONTENT.
        stepRow.addView(stepsInput, new LinearLayout.LayoutParams(0, -2, 1));
        Button record = new Button(this);
        record.setText("记录步数");
        record.setOnClickListener(v -> recordSteps());
        stepRow.addView(record);
        root.addView(stepRow);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0F1220);
        scroll.addView(root);
        setContentView(scroll);
    }

    private void pick(int request) {
        // CATEGORY_OPENABLE limits the picker to documents whose Uri can be opened as a stream,
        // which readAll needs. Any MIME type is accepted because the parsers work on raw bytes.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns early and leaves the current view and lists as they were.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        byte[] b;
        try {
            b = readAll(data.getData());
        } catch (Exception e) {
            // On a read failure the chart is emptied, but the day lists and day buttons stay, so
            // clicking a day button still shows that day.
            Toast.makeText(this, "读取失败", Toast.LENGTH_SHORT).show();
            showEmpty();
            return;
        }
        switch (requestCode) {
            case REQ_HR:
                // Nulling auxDays first makes fillDayRow and showDay take the heart-rate branch.
                auxDays = null;
                hrDays = AlgoParser.parseHrDays(b);
                fillDayRow(hrDays.size());
                break;
            case REQ_SPO2:
            case REQ_STRESS:
                hrDays = null;
                // Kind 0 is passed for blood oxygen and 1 for stress; the chart gets that kind
                // back through d.kind.
                auxDays = AlgoParser.parseAuxDays(b, requestCode == REQ_SPO2 ? 0 : 1);
                if (requestCode == REQ_STRESS) {
                    // Distributions are attached before the day row is built, so the first day
                    // shown already carries its values.
                    stressDays = auxDays;
                    attachDist();
                }
                fillDayRow(auxDays.size());
                break;
            case REQ_DIST:
                showDist(AlgoParser.parsePrDist(b));
                break;
            case REQ_SLEEP:
                showSleep(AlgoParser.parseSleep(b));
                break;
            case REQ_STAGE:
                // Today's date as an int, for example 20240301, is passed along with the bytes.
                showStages(AlgoParser.parseStageFile(b, Integer.parseInt(today())));
                break;
            case REQ_REST:
                showRest(AlgoParser.parseRest(b));
                break;
        }
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; the whole file is held in
            // memory.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Expects count to be the size of whichever of hrDays and auxDays is non-null. A count of 0,
     * as from a file with no valid day, clears the chart instead.
     */
    private void fillDayRow(int count) {
        dayRow.removeAllViews();
        for (int i = 0; i < count; i++) {
            final int index = i;
            Button b = new Button(this);
            b.setText(hrDays != null ? hrDays.get(i).dateLabel() : auxDays.get(i).dateLabel());
            b.setOnClickListener(v -> showDay(index));
            dayRow.addView(b);
        }
        if (count > 0) showDay(0);
        else showEmpty();
    }

    /**
     * Recording the index lets the line/bar toggle redraw the same day. The heart-rate branch
     * returns early. Aux days also show the current value, and stress days with a matching
     * distribution show its values joined with slashes.
     */
    private void showDay(int index) {
        dayIndex = index;
        if (hrDays != null) {
            AlgoParser.HrDay d = hrDays.get(index);
            chart.setHrDay(d, line);
            summary.setText(d.fullDate() + "  最低 " + d.minAll + "  平均 " + d.avgAll + "  最高 " + d.maxAll);
            return;
        }
        AlgoParser.AuxDay d = auxDays.get(index);
        chart.setAuxDay(d, d.kind, line);
        String text = d.fullDate() + "  最低 " + d.minAll + "  平均 " + d.avgAll + "  最高 " + d.maxAll + "  当前 " + d.current;
        if (d.dist != null) text += "  分布 " + join(d.dist);
        summary.setText(text);
    }

    /**
     * Matches days by date code; a day with no entry keeps any values attached earlier. Does
     * nothing until a stress file has been loaded.
     */
    private void attachDist() {
        if (stressDays == null) return;
        for (AlgoParser.AuxDay d : stressDays) {
            int[] values = dist.get(d.dateCode);
            if (values != null) d.dist = values;
        }
    }

    /**
     * An empty parse result shows the empty view without touching the stored distributions. The
     * summary lists only this file's entries, in the map's iteration order.
     */
    private void showDist(Map<Integer, int[]> map) {
        if (map.isEmpty()) {
            showEmpty();
            return;
        }
        dist.putAll(map);
        attachDist();
        StringBuilder text = new StringBuilder("压力分布");
        for (Map.Entry<Integer, int[]> e : map.entrySet()) {
            text.append('\n').append(AlgoParser.longDate(e.getKey())).append("  ").append(join(e.getValue()));
        }
        summary.setText(text);
    }

    /**
     * Each bar is that day's total sleep in whole minutes, so 28800 s gives 480. The largest bar
     * is passed as the chart's scale. Labels and bars follow the map's iteration order.
     */
    private void showSleep(Map<Integer, AlgoParser.SleepDay> days) {
        if (days.isEmpty()) {
            showEmpty();
            return;
        }
        String[] labels = new String[days.size()];
        int[] minutes = new int[days.size()];
        StringBuilder text = new StringBuilder("睡眠");
        int i = 0, max = 0;
        for (AlgoParser.SleepDay d : days.values()) {
            labels[i] = d.dateLabel();
            minutes[i] = d.totalSec / 60;
            max = Math.max(max, minutes[i]);
            text.append('\n').append(d.fullDate()).append("  ").append(d.sessions.size())
                    .append(" 段  ").append(hm(d.totalSec));
            i++;
        }
        showBars(labels, minutes, 0xFF818CF8, max, text.toString());
    }

    private void showStages(AlgoParser.StageDay day) {
        // Set before the empty check, so an empty result also replaces the stage chart's previous
        // day.
        stageChart.setStageDay(day);
        if (day.stages.isEmpty()) {
            showEmpty();
            return;
        }
        // sec is indexed by stage code 0 to 3 in label order. For 600 s of stage 0, 3600 s of
        // stage 2 and 3000 s of stage 3, the tests expect a sleep total of 1:50.
        summary.setText("睡眠 " + hm(day.sleepSec()) + "\n清醒 " + hm(day.sec[0]) + "  REM " + hm(day.sec[1])
                + "  浅睡 " + hm(day.sec[2]) + "  深睡 " + hm(day.sec[3]) + "\n清醒次数 " + day.awakeCount());
    }

    /**
     * Uses the same bar layout as sleep: one bar per date, with the resting value itself as the
     * height.
     */
    private void showRest(Map<Integer, Integer> map) {
        if (map.isEmpty()) {
            showEmpty();
            return;
        }
        String[] labels = new String[map.size()];
        int[] values = new int[map.size()];
        StringBuilder text = new StringBuilder("静息心率");
        int i = 0, max = 0;
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            labels[i] = AlgoParser.shortDate(e.getKey());
            values[i] = e.getValue();
            max = Math.max(max, values[i]);
            text.append('\n').append(AlgoParser.longDate(e.getKey())).append("  ").append(values[i]);
            i++;
        }
        showBars(labels, values, 0xFFFF6B6B, max, text.toString());
    }

    private void recordSteps() {
        // parseSteps returns -1 for text it rejects, such as blank, negative or overlong input.
        // The count is not stored, so the next view replaces it.
        int steps = AlgoParser.parseSteps(stepsInput.getText().toString());
        if (steps == -1) {
            Toast.makeText(this, "步数无效", Toast.LENGTH_SHORT).show();
            return;
        }
        String date = today();
        // Passing steps as max sets the chart's scale to the single bar's own value.
        showBars(new String[]{AlgoParser.shortDate(Integer.parseInt(date))}, new int[]{steps}, 0xFF4ADE80, steps,
                AlgoParser.longDate(Integer.parseInt(date)) + "  步数 " + steps);
    }

    private void showBars(String[] labels, int[] values, int color, int max, String text) {
        // Cleared so the line/bar toggle does not redraw a day over these bars.
        dayIndex = -1;
        chart.setDayBars(labels, values, color, max);
        summary.setText(text);
    }

    private void showEmpty() {
        dayIndex = -1;
        chart.clear();
        summary.setText("暂无数据");
    }

    private static String today() {
        // Locale.US keeps the digits ASCII, so Integer.parseInt can read them back.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String hm(int sec) {
        // Hours and minutes, with leftover seconds dropped: 6600 s gives 6600 / 3600 = 1 and 110 %
        // 60 = 50, so "1:50".
        return String.format(Locale.US, "%d:%02d", sec / 3600, sec / 60 % 60);
    }

    private static String join(int[] values) {
        StringBuilder s = new StringBuilder();
        // Slash-separated: {10, 20, 30, 40} gives "10/20/30/40", and an empty array gives "".
        for (int v : values) s.append(s.length() == 0 ? "" : "/").append(v);
        return s.toString();
    }

    private int dp(int value) {
        // The cast truncates: 12 dp is 24 px at density 2.0 and 18 px at 1.5.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
