/*
 * Decodes little-endian binary health files into per-day summaries. Most parsers check a minimum
 * length, read a record length at offset 14 and a record count at offset 16, clamp both, then walk
 * fixed-size records and skip any whose eight-digit date code falls outside 20000101..29991231.
 * Heart-rate and aux records hold per-slot bitmasks in which each set bit's position is one value;
 * these masks are reduced to per-slot and whole-day min, max and rounded average. readU16 and
 * readU32 return 0 past the end of the array, so truncated fields read as zero instead of
 * throwing.
 */
package com.melrotec.hrfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlgoParser {
    public static class HrDay {
        public int dateCode;
        public int lastTimestamp;
        /**
         * Holds statistics for each of the 48 slots; a slot with no set bits keeps min 255, max 0
         * and avg 0.
         */
        public int[] min = new int[48];
        public int[] max = new int[48];
        public int[] avg = new int[48];
        /**
         * Starts at 255 so the first real value replaces it, and stays 255 if the day has no set
         * bits at all.
         */
        public int minAll = 255;
        public int maxAll = 0;
        public int avgAll = 0;
        public int slotCount = 0;
        public HrDay() {
            for (int i = 0; i < 48; i++) { min[i] = 255; max[i] = 0; avg[i] = 0; }
        }
        public String dateLabel() { return AlgoParser.shortDate(dateCode); }
        public String fullDate() { return AlgoParser.longDate(dateCode); }
    }

    /** Parse the 1560-byte heart-rate segments that follow a 24-byte header. */
    public static List<HrDay> parseHrDays(byte[] b) {
        List<HrDay> out = new ArrayList<>();
        // 1584 is the 24-byte header plus one 1560-byte segment; a shorter buffer yields an empty
        // list.
        if (b == null || b.length < 1584) return out;
        int declared = readU32(b, 16);
        // A zero count, or a negative one from a U32 with its top bit set, becomes 1; the cap is
        // 64.
        if (declared < 1) declared = 1;
        if (declared > 64) declared = 64;
        for (int segmentIndex = 0; segmentIndex < declared; segmentIndex++) {
            int base = segmentIndex * 1560;
            // Segment i starts at 24 + i*1560, and the loop stops at the first segment not fully
            // present. For example, a 3200-byte file holds two segments, because a third would
            // need 4704 bytes.
            if (base + 1584 > b.length) break;
            HrDay day = parseHrSegment(b, base + 24);
            // A segment with a bad date is dropped, but later segments are still read.
            if (day != null) out.add(day);
        }
        return out;
    }

    /** First heart-rate day of the file, or null if there is none. */
    public static HrDay parseHr(byte[] b) {
        List<HrDay> days = parseHrDays(b);
        return days.isEmpty() ? null : days.get(0);
    }

    /**
     * Segment layout: the date is at +0, the timestamp at +20, then 48 slots of 32 bytes (256 bits
     * each) start at +24.
     */
    private static HrDay parseHrSegment(byte[] b, int start) {
        int date = readU32(b, start);
        if (date < 20000101 || date > 29991231) return null;
        HrDay out = new HrDay();
        out.dateCode = date;
        out.lastTimestamp = readU32(b, start + 20);
        int total = 0, count = 0;
        for (int slot = 0; slot < 48; slot++) {
            int offset = start + 24 + slot * 32;
            int slotMin = 255, slotMax = 0, slotTotal = 0, slotN = 0;
            for (int bb = 0; bb < 32; bb++) {
                // Bit k of byte bb stands for the value bb*8+k, so 32 bytes cover 0..255; the
                // value 0 is rejected just below.
                int v8 = b[offset + bb] & 0xFF;
                if (v8 == 0) continue;
                for (int bit = 0; bit < 8; bit++) {
                    if ((v8 & (1 << bit)) == 0) continue;
                    int hr = bb * 8 + bit;
                    if (hr <= 0 || hr > 255) continue;
                    if (hr < slotMin) slotMin = hr;
                    if (hr > slotMax) slotMax = hr;
                    if (hr < out.minAll) out.minAll = hr;
                    if (hr > out.maxAll) out.maxAll = hr;
                    slotTotal += hr; slotN++; total += hr; count++;
                }
            }
            // Because every kept value is at least 1, slotMax > 0 means the slot had data, and
            // this also keeps slotN nonzero for the division.
            if (slotMax > 0) {
                out.min[slot] = slotMin;
                out.max[slot] = slotMax;
                // Rounds half up; for values 60 and 61 the result is (121+1)/2 = 61.
                out.avg[slot] = (slotTotal + slotN / 2) / slotN;
                out.slotCount++;
            }
        }
        // The day average runs over every individual value rather than over slot averages, unlike
        // AuxDay.
        if (count > 0) out.avgAll = (total + count / 2) / count;
        return out;
    }

    public static class AuxDay {
        public int kind;
        public int dateCode;
        public int lastTimestamp;
        public int[] min = new int[48];
        public int[] max = new int[48];
        public int[] avg = new int[48];
        public int minAll = 255;
        public int maxAll = 0;
        public int avgAll = 0;
        public int current = 0;
        public int slotCount = 0;
        public int[] dist;
        public AuxDay() {
            // -1 marks an empty slot average here, whereas HrDay uses 0.
            for (int i = 0; i < 48; i++) { min[i] = 255; max[i] = 0; avg[i] = -1; }
        }
        public String dateLabel() { return AlgoParser.shortDate(dateCode); }
        public String fullDate() { return AlgoParser.longDate(dateCode); }
    }

    /** Parse slot files whose payload is one 768-byte 48-slot mask after a 64-byte record header. */
    public static List<AuxDay> parseAuxDays(byte[] b, int kind) {
        List<AuxDay> out = new ArrayList<>();
        if (b == null || b.length < 64) return out;
        int recordLen = readU16(b, 14);
        // A header record length below 808 is replaced by a default chosen by kind: 808 for kind
        // 0, 1192 for any other kind.
        if (recordLen < 808) {
            recordLen = kind == 0 ? 808 : 1192;
        }
        int declared = readU32(b, 16);
        if (declared < 1) declared = 1;
        if (declared > 64) declared = 64;
        for (int recordIndex = 0; recordIndex < declared; recordIndex++) {
            int base = recordIndex * recordLen;
            int offset = base + 64;
            // Only the 832 bytes that the 64-byte header and the 768-byte mask need are checked,
            // so the last record may be shorter than recordLen.
            if (base + 832 > b.length) break;
            // The date sits at record offset 32 and the timestamp at 36.
            int date = readU32(b, base + 32);
            if (date < 20000101 || date > 29991231) continue;
            AuxDay d = new AuxDay();
            d.kind = kind;
            d.dateCode = date;
            d.lastTimestamp = readU32(b, base + 36);
            int total = 0;
            int slots = 0;
            for (int slot = 0; slot < 48; slot++) {
                int slotOffset = offset + slot * 16;
                int slotMin = 255, slotMax = 0, slotTotal = 0, slotN = 0;
                // Each slot is 16 bytes (128 bits); only values 1..100 are kept, so bits for
                // 101..127 are ignored.
                for (int bb = 0; bb < 16; bb++) {
                    int v8 = b[slotOffset + bb] & 0xFF;
                    if (v8 == 0) continue;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((v8 & (1 << bit)) == 0) continue;
                        int raw = bb * 8 + bit;
                        if (raw <= 0 || raw > 100) continue;
                        if (raw < slotMin) slotMin = raw;
                        if (raw > slotMax) slotMax = raw;
                        if (raw < d.minAll) d.minAll = raw;
                        if (raw > d.maxAll) d.maxAll = raw;
                        slotTotal += raw; slotN++;
                    }
                }
                if (slotN > 0) {
                    d.min[slot] = slotMin;
                    d.max[slot] = slotMax;
                    d.avg[slot] = (slotTotal + slotN / 2) / slotN;
                    // After the loop, current holds the average of the last non-empty slot.
                    d.current = d.avg[slot];
                    total += d.avg[slot]; slots++;
                }
            }
            d.slotCount = slots;
            // The mean of slot averages, each slot weighted equally; slot averages 70 and 75 give
            // (145+1)/2 = 73.
            if (slots > 0) d.avgAll = (total + slots / 2) / slots;
            out.add(d);
        }
        return out;
    }

    /** Four 32-bit values per dated record. */
    public static Map<Integer, int[]> parsePrDist(byte[] b) {
        Map<Integer, int[]> result = new LinkedHashMap<>();
        if (b == null || b.length < 52) return result;
        int recordLen = readU16(b, 14);
        // The record length floor is 28; the date is at base+24 and the four values at
        // base+36..48.
        if (recordLen < 28) recordLen = 28;
        int declared = readU32(b, 16);
        if (declared < 1) declared = 1;
        if (declared > 128) declared = 128;
        for (int i = 0; i < declared; i++) {
            int base = i * recordLen;
            int offset = base + 24;
            // Requires the 52 bytes up to the end of the fourth value.
            if (base + 52 > b.length) break;
            int date = readU32(b, offset);
            if (date < 20000101 || date > 29991231) continue;
            // A later record with the same date overwrites the earlier values but keeps the first
            // insertion position in the map.
            result.put(date, new int[]{
                readU32(b, base + 36), readU32(b, base + 40), readU32(b, base + 44), readU32(b, base + 48)
            });
        }
        return result;
    }

    public static class SleepSession {
        public int dateCode;
        public int startTs;
        public int endTs;
        public int durationSec;
    }

    public static class SleepDay {
        public int dateCode;
        public List<SleepSession> sessions = new ArrayList<>();
        public int totalSec = 0;
        public String dateLabel() { return AlgoParser.shortDate(dateCode); }
        public String fullDate() { return AlgoParser.longDate(dateCode); }
    }

    /** Sleep session records, grouped by day; duplicate sessions keep the longest one. */
    public static Map<Integer, SleepDay> parseSleep(byte[] b) {
        Map<Integer, SleepDay> days = new LinkedHashMap<>();
        if (b == null || b.length < 52) return days;
        int recordLen = readU16(b, 14);
        // Records read the date at 24, the duration at 28, the start at 32 and the end at 36.
        if (recordLen < 28) recordLen = 28;
        int declared = readU32(b, 16);
        if (declared < 1) declared = 1;
        if (declared > 512) declared = 512;
        for (int i = 0; i < declared; i++) {
            int base = i * recordLen;
            int offset = base + 24;
            if (base + 16 + 24 > b.length) break;
            int date = readU32(b, offset);
            int duration = readU32(b, base + 28);
            // Records with a zero or negative duration are skipped.
            if (date < 20000101 || date > 29991231 || duration <= 0) continue;
            SleepSession s = new SleepSession();
            s.dateCode = date;
            s.durationSec = duration;
            s.startTs = readU32(b, base + 32);
            s.endTs = readU32(b, base + 36);
            SleepDay d = days.get(date);
            if (d == null) { d = new SleepDay(); d.dateCode = date; days.put(date, d); }
            SleepSession existing = null;
            for (int j = 0; j < d.sessions.size(); j++) {
                SleepSession candidate = d.sessions.get(j);
                // Sessions count as duplicates when they share a nonzero start, or when both have
                // start 0 and the same end.
                if ((s.startTs > 0 && candidate.startTs == s.startTs) ||
                    (s.startTs == 0 && candidate.startTs == 0 && candidate.endTs == s.endTs)) {
                    existing = candidate;
                    break;
                }
            }
            if (existing == null) {
                d.sessions.add(s);
            } else if (s.durationSec > existing.durationSec ||
                       (s.durationSec == existing.durationSec && s.endTs > existing.endTs)) {
                // The longer duration wins, with ties going to the later end; the stored startTs
                // is kept.
                existing.durationSec = s.durationSec;
                existing.endTs = s.endTs;
            }
        }
        // Totals are computed after merging, so they reflect only the durations that were kept.
        for (SleepDay d : days.values()) {
            d.totalSec = 0;
            for (SleepSession s : d.sessions) d.totalSec += s.durationSec;
        }
        return days;
    }

    public static class StageSegment {
        public int startTs;
        public int endTs;
        public int stage;
        /**
         * Clamps to 0 so that a reversed segment never gives a negative length.
         */
        public int durationSec() { return Math.max(0, endTs - startTs); }
    }

    public static class StageDay {
        public int dateCode;
        public int startTs;
        public int endTs;
        public List<StageSegment> stages = new ArrayList<>();
        /**
         * Indexed by stage id 0..3; sleepSec sums ids 1..3, so id 0 is the awake time.
         */
        public int[] sec = new int[4];
        public int sleepSec() { return sec[1] + sec[2] + sec[3]; }
        public int awakeCount() {
            int n = 0;
            for (int i = 0; i < stages.size(); i++) {
                StageSegment s = stages.get(i);
                // An awake segment is counted unless it is the last one and ends exactly at the
                // day's end, so the final wake-up is not counted.
                if (s.stage == 0 && s.durationSec() > 0 && !(i == stages.size() - 1 && s.endTs == endTs)) n++;
            }
            return n;
        }
    }

    /** Parse 12-byte timestamp segments starting at offset 5. */
    public static StageDay parseStageFile(byte[] b, int fallbackDate) {
        StageDay s = new StageDay();
        s.dateCode = fallbackDate;
        // Under 17 bytes (5 plus one 12-byte segment) the result is an empty day carrying the
        // fallback date.
        if (b == null || b.length < 17) return s;
        // Segments are 12 bytes, starting at offset 5; the loop stops at 512 segments or when
        // fewer than 12 bytes remain.
        for (int off = 5; off + 12 <= b.length && s.stages.size() < 512; off += 12) {
            int start = readU32(b, off);
            int end = readU32(b, off + 4);
            int stage = readU32(b, off + 8);
            // The first implausible timestamp pair ends parsing, so every later segment is
            // dropped, not just skipped.
            if (start < 1500000000 || end <= start || end > 2100000000) break;
            // Only the low byte of the third word is the stage; an id above 3 also ends parsing.
            int stageId = stage & 0xFF;
            if (stageId > 3) break;
            StageSegment seg = new StageSegment();
            seg.startTs = start;
            seg.endTs = end;
            seg.stage = stageId;
            s.stages.add(seg);
            s.sec[stageId] += end - start;
            // startTs 0 means unset, so the first segment always sets it.
            if (s.startTs == 0 || start < s.startTs) s.startTs = start;
            if (end > s.endTs) s.endTs = end;
        }
        return s;
    }

    /** Dated records with a 16-bit value at record offset 34. */
    public static Map<Integer, Integer> parseRest(byte[] b) {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        if (b == null || b.length < 44) return map;
        int recordLen = readU16(b, 14);
        if (recordLen < 20) recordLen = 20;
        int declared = readU32(b, 16);
        if (declared < 1) declared = 1;
        if (declared > 512) declared = 512;
        for (int i = 0; i < declared; i++) {
            int base = i * recordLen;
            int offset = base + 24;
            // Unlike the other parsers, this requires the whole recordLen bytes counted from
            // offset 24.
            if (offset + recordLen > b.length) break;
            int date = readU32(b, offset);
            if (date < 20000101 || date > 29991231) continue;
            // The 16-bit value at base+34 is kept only when it is 1..249; a duplicate date
            // overwrites the earlier value.
            int rest = readU16(b, base + 34);
            if (rest > 0 && rest < 250) map.put(date, rest);
        }
        return map;
    }

    /** Parse a steps count; -1 if invalid, capped at 2000000000. */
    public static int parseSteps(String text) {
        if (text == null) return -1;
        String s = text.trim();
        // Text longer than 12 characters is rejected before parsing, so any accepted number fits
        // in a long.
        if (s.length() == 0 || s.length() > 12) return -1;
        try {
            long v = Long.parseLong(s);
            if (v < 0) return -1;
            // Values above the cap are clamped rather than rejected; "3000000000" returns
            // 2000000000.
            if (v > 2000000000L) return 2000000000;
            return (int)v;
        } catch (Exception e) { return -1; }
    }

    public static String shortDate(int dateCode) {
        String s = String.valueOf(dateCode);
        // A code that is not eight decimal digits comes back as its plain text; otherwise digits
        // 5–6 and 7–8 are joined with a dash.
        if (s.length() != 8) return s;
        return s.substring(4, 6) + "-" + s.substring(6, 8);
    }
    public static String longDate(int dateCode) {
        String s = String.valueOf(dateCode);
        if (s.length() != 8) return s;
        // Splits eight digits as 4-2-2 with dashes, and passes any other length through unchanged.
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
    }
    private static int readU16(byte[] b, int o) {
        if (b == null || o + 2 > b.length) return 0;
        // Little-endian: the low byte comes first, and an out-of-range offset gives 0.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static int readU32(byte[] b, int o) {
        if (b == null || o + 4 > b.length) return 0;
        // Shifting the fourth byte by 24 makes values at or above 2^31 negative; these then fail
        // the date range checks, or the count clamps turn them into 1.
        return (b[o] & 0xFF) |
               ((b[o + 1] & 0xFF) << 8) |
               ((b[o + 2] & 0xFF) << 16) |
               ((b[o + 3] & 0xFF) << 24);
    }
}
