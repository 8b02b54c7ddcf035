/*
 * Checks AlgoParser against binary files built byte by byte with Bin, little-endian and at fixed
 * offsets. Each test pins down one layout rule: header counts, record lengths, date bounds,
 * partial-record cutoffs, or how averages and duplicates are resolved. Date codes are yyyyMMdd
 * ints, and most assertions follow from a few values placed in masks or records. The last tests
 * check step text and date formatting.
 */
package com.melrotec.hrfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AlgoParserTest {
    private static final int DAY = 20240301;

    /** Heart-rate file with the given dates, one per 1560-byte segment, and a declared count. */
    private static Bin hr(int count, int... dates) {
        // The declared count sits at offset 16 of the 24-byte header, and each segment starts with
        // its date code.
        Bin f = new Bin(24 + dates.length * 1560).u32(16, count);
        for (int i = 0; i < dates.length; i++) f.u32(24 + i * 1560, dates[i]);
        return f;
    }

    @Test
    public void heartRateSegmentsClampedAndStopAtPartialSegment() {
        // 1583 bytes is one short of a header plus one segment, so no day is read.
        assertTrue(AlgoParser.parseHrDays(new byte[1583]).isEmpty());
        // With a declared count of 0 and two segments present, exactly one day is read.
        assertEquals(1, AlgoParser.parseHrDays(hr(0, DAY, DAY + 1).b).size());
        // Three segments are declared at 24, 1584 and 3144, but the third would end at 4704 in a
        // 4200-byte file, so only two are read.
        Bin partial = new Bin(3200 + 1000).u32(16, 3).u32(24, DAY).u32(1584, DAY + 1).u32(3144, DAY + 2);
        assertEquals(2, AlgoParser.parseHrDays(partial.b).size());
        int[] dates = new int[65];
        Arrays.fill(dates, DAY);
        // 65 segments declared as 100 yield 64 days.
        assertEquals(64, AlgoParser.parseHrDays(hr(100, dates).b).size());
    }

    @Test
    public void datesOutsideRangeSkippedAndLaterRecordsRead() {
        // 19991231 and 30000101 are skipped while 29991231 is kept, and reading continues past the
        // skipped segments.
        List<AlgoParser.HrDay> hr = AlgoParser.parseHrDays(hr(3, 19991231, 30000101, 29991231).b);
        assertEquals(1, hr.size());
        assertEquals(29991231, hr.get(0).dateCode);
        // Aux records of 808 bytes keep the date 32 bytes in. 20000100 is skipped and the next
        // record is read.
        Bin aux = new Bin(808 + 832).u32(16, 2).u32(32, 20000100).u32(808 + 32, 20000101);
        assertEquals(20000101, AlgoParser.parseAuxDays(aux.b, 0).get(0).dateCode);
        assertEquals(1, AlgoParser.parseAuxDays(aux.b, 0).size());
        // Rest records are 20 bytes from offset 24, with the value as a u16 at +10; the record
        // dated 1 is skipped.
        Bin rest = new Bin(64).u32(16, 2).u32(24, 1).u16(34, 60).u32(44, DAY).u16(54, 61);
        assertEquals(Map.of(DAY, 61), AlgoParser.parseRest(rest.b));
    }

    @Test
    public void heartRateMaskAveragesEveryValue() {
        // Masks start 24 bytes into a segment, 32 bytes per slot, one bit per value. Slot 0 holds
        // 60 and 61, so 60.5 rounds to 61. The day average is taken over all three values, 221 / 3
        // = 73.7 → 74, not over the slot averages.
        AlgoParser.HrDay d = AlgoParser.parseHr(hr(1, DAY).bits(48, 0, 60, 61).bits(48 + 32, 100).b);
        assertEquals(60, d.min[0]);
        assertEquals(61, d.max[0]);
        assertEquals(61, d.avg[0]);
        assertEquals(2, d.slotCount);
        assertEquals(60, d.minAll);
        assertEquals(100, d.maxAll);
        assertEquals(74, d.avgAll);
    }

    @Test
    public void auxRecordLengthByKindAndSlotAverages() {
        // Aux masks start at 64, with 16 bytes per slot. Slot 2 holds only 101, which is dropped,
        // so avg[2] is -1. The day average is taken over slot averages, (91 + 96) / 2 = 93.5 → 94,
        // and current is the last filled slot's 96.
        Bin f = new Bin(808 + 832).u32(16, 2).u32(32, DAY).u32(808 + 32, DAY + 1)
                .bits(64, 90, 92).bits(64 + 2 * 16, 101).bits(64 + 5 * 16, 96);
        assertEquals(2, AlgoParser.parseAuxDays(f.b, 0).size());
        assertEquals(1, AlgoParser.parseAuxDays(f.b, 1).size());
        // With 900 at offset 14 the same bytes yield one day; with 808 there and a count of 0, one
        // day again.
        f.u16(14, 900);
        assertEquals(1, AlgoParser.parseAuxDays(f.b, 0).size());
        assertEquals(1, AlgoParser.parseAuxDays(f.u16(14, 808).u32(16, 0).b, 0).size());
        AlgoParser.AuxDay d = AlgoParser.parseAuxDays(f.b, 0).get(0);
        assertEquals(91, d.avg[0]);
        assertEquals(-1, d.avg[2]);
        assertEquals(90, d.minAll);
        assertEquals(96, d.maxAll);
        assertEquals(94, d.avgAll);
        assertEquals(96, d.current);
        assertEquals(2, d.slotCount);
    }

    @Test
    public void stressDistributionLaterDateOverwritesAndStopsAtPartialRecord() {
        // Distribution records are 28 bytes from offset 24: the date, then four counts from +12.
        // Two records for DAY leave the later one's {2,0,0,0}, and the third record fills the
        // fourth count. The declared 4 exceeds the three whole records.
        Bin f = new Bin(28 * 2 + 52).u32(16, 4).u32(24, DAY).u32(36, 1).u32(28 + 24, DAY).u32(28 + 36, 2)
                .u32(56 + 24, DAY + 1).u32(56 + 48, 9);
        Map<Integer, int[]> m = AlgoParser.parsePrDist(f.b);
        assertEquals(2, m.size());
        assertArrayEquals(new int[]{2, 0, 0, 0}, m.get(DAY));
        assertArrayEquals(new int[]{0, 0, 0, 9}, m.get(DAY + 1));
        // 51 bytes cannot hold one 52-byte record.
        assertTrue(AlgoParser.parsePrDist(new byte[51]).isEmpty());
    }

    @Test
    public void sleepDuplicatesKeepLongerThenLaterEnd() {
        // Each record is date, duration, a third value and end time, in 28 bytes. The file cuts
        // the last record just after its four words, and the declared 9 exceeds the records
        // present.
        int[][] records = {
            {DAY, 100, 500, 600}, {DAY, 200, 500, 700}, {DAY, 200, 500, 650}, {DAY, 50, 0, 900},
            {DAY, 50, 0, 950}, {DAY, 80, 0, 900}, {DAY, 0, 10, 20}, {DAY, 200, 500, 800}};
        Bin f = new Bin(24 + 8 * 28 - 12).u32(16, 9);
        for (int i = 0; i < records.length; i++) {
            for (int k = 0; k < 4; k++) f.u32(i * 28 + 24 + k * 4, records[i][k]);
        }
        AlgoParser.SleepDay d = AlgoParser.parseSleep(f.b).get(DAY);
        // Three sessions survive: 200 s ending at 800, 80 s, and 50 s ending at 950, for a total
        // of 330 s.
        assertEquals(3, d.sessions.size());
        assertEquals(200, d.sessions.get(0).durationSec);
        assertEquals(800, d.sessions.get(0).endTs);
        assertEquals(80, d.sessions.get(1).durationSec);
        assertEquals(950, d.sessions.get(2).endTs);
        assertEquals(330, d.totalSec);
    }

    @Test
    public void stagesStopAtImplausibleSegmentAndFinalWakeNotCounted() {
        int t = 1700000000;
        // Each segment is three words, start, end and stage, after a 5-byte prefix. The
        // zero-length fourth segment stops parsing, and 0x102 reads as stage 2. Only that
        // segment's 3000 s count as sleep, and of the two wake segments only the first counts as
        // an awakening.
        AlgoParser.StageDay d = AlgoParser.parseStageFile(stages(
                t, t + 600, 0, t + 600, t + 3600, 0x102, t + 3600, t + 4000, 0, t + 5000, t + 5000, 1, t + 6000, t + 7000, 0), DAY);
        assertEquals(3, d.stages.size());
        assertEquals(2, d.stages.get(1).stage);
        assertEquals(3000, d.sleepSec());
        assertEquals(1, d.awakeCount());
        // Stage code 4 stops parsing after the first segment.
        assertEquals(1, AlgoParser.parseStageFile(stages(t, t + 600, 2, t + 600, t + 900, 4), DAY).stages.size());
    }

    private static byte[] stages(int... words) {
        Bin f = new Bin(5 + words.length * 4);
        for (int i = 0; i < words.length; i++) f.u32(5 + i * 4, words[i]);
        return f.b;
    }

    @Test
    public void restNeedsWholeRecordAndPlausibleValue() {
        // 63 bytes leaves the second 20-byte record one byte short, and a value of 250 is rejected
        // outright.
        Bin f = new Bin(63).u32(16, 2).u32(24, DAY).u16(34, 58).u32(44, DAY + 1).u16(54, 59);
        assertEquals(Map.of(DAY, 58), AlgoParser.parseRest(f.b));
        assertTrue(AlgoParser.parseRest(f.u16(34, 250).b).isEmpty());
    }

    @Test
    public void stepsRejectedOrCapped() {
        // -1 marks rejected text. Values above 2000000000 are capped, and surrounding spaces are
        // ignored.
        assertEquals(-1, AlgoParser.parseSteps(" "));
        assertEquals(-1, AlgoParser.parseSteps("-5"));
        assertEquals(-1, AlgoParser.parseSteps("0000000000001"));
        assertEquals(2000000000, AlgoParser.parseSteps("3000000000"));
        assertEquals(12, AlgoParser.parseSteps(" 12 "));
    }

    @Test
    public void libraryCallers() {
        // A file whose only day is out of range gives null. shortDate and longDate return codes
        // that are not eight digits unchanged.
        assertNull(AlgoParser.parseHr(hr(1, 19990101).b));
        assertEquals(DAY + 1, AlgoParser.parseHr(hr(2, 1, DAY + 1).b).dateCode);
        assertEquals("12345", AlgoParser.shortDate(12345));
        assertEquals("202403011", AlgoParser.longDate(202403011));
        assertEquals("03-01", AlgoParser.shortDate(DAY));
        assertEquals("2024-03-01", AlgoParser.longDate(DAY));
    }
}
