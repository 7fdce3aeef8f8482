/*
 * Turns one history record payload into a HistoryRecord, or throws a ProtocolException whose code
 * names the first check that failed. parse sends the sleep types to a parser that accepts stage
 * letters and a colon, requires every other payload to be all digits, then picks a fixed-width
 * decoder by type. Each decoder slices its timestamp at fixed offsets, builds a twelve-digit
 * yyyyMMddHHmm value and runs validateMinute before building the field map. Sleep also turns its
 * start and end times into minute ordinals on a fixed +08:00 clock so it can bound the interval.
 */
package com.welnolia.healthok.smartring;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Decodes vendor segment payloads into normalized, persistence-shaped history
 * rows.
 */
public final class HistoryRecordParser {
    /**
     * A SimpleTimeZone built from a raw offset has no daylight-saving rules, so every day on this
     * clock is exactly 1440 minutes and minute differences are plain wall-clock differences.
     */
    private static final TimeZone CHINA_FIXED_OFFSET =
            new SimpleTimeZone(8 * 60 * 60 * 1000, "Asia/Shanghai");

    /**
     * @param type one of 1105/1205/1300/1303/1400/1402/1605/1800/1905.
     * @param payload record text exactly as carried by the frame.
     * @param year four-digit year prepended to short (MMddHHmm) timestamps.
     */
    public HistoryRecord parse(String type,
                               String payload,
                               int year) throws ProtocolException {
        // A lone "0" payload is treated like an empty one, so it yields NO_HISTORY_RECORD rather
        // than a digit or length error.
        if (payload == null || payload.isEmpty() || "0".equals(payload)) {
            throw error("NO_HISTORY_RECORD");
        }
        // Sleep is dispatched before the all-digits check because its payload carries stage
        // letters and a colon.
        if ("1400".equals(type) || "1402".equals(type)) {
            return sleep(payload);
        }
        if (!digits(payload)) {
            throw error("NON_NUMERIC_HISTORY_PAYLOAD");
        }
        // An unknown type reaches the default only after the digit check, so an unknown type with
        // a non-numeric payload reports NON_NUMERIC_HISTORY_PAYLOAD instead.
        switch (type) {
            case "1105":
                return shortTimestamp("heart_rate", "heart_rate", payload, year);
            case "1205":
                return shortTimestamp("blood_oxygen", "blood_oxygen", payload, year);
            case "1905":
                return shortTimestamp("stress", "stress", payload, year);
            case "1800":
                return temperature(payload, year);
            case "1300":
            case "1303":
                return steps(payload);
            case "1605":
                return bloodPressure(payload);
            default:
                throw error("NOT_A_HISTORY_RECORD");
        }
    }

    /**
     * Layout is a 3-char type, a 12-digit start, one or more 4-char segments (stage letter plus
     * three-digit minutes), a single ':' and a 12-digit end; the minimum length of 32 is 15 + 4 +
     * 1 + 12, which allows exactly one segment.
     */
    private HistoryRecord sleep(String payload) throws ProtocolException {
        if (payload.length() < 32 || !digits(payload.substring(0, 15))) {
            throw error("BAD_HISTORY_LENGTH");
        }
        // Searching from index 15 skips the header, a delimiter at 19 or later leaves room for at
        // least one segment, and matching lastIndexOf rejects a second colon.
        int delimiter = payload.indexOf(':', 15);
        if (delimiter < 15 + 3 + 1 || delimiter != payload.lastIndexOf(':')) {
            throw error("BAD_HISTORY_LENGTH");
        }
        String type = payload.substring(0, 3);
        String start = payload.substring(3, 15);
        // Everything after the colon is the end time, and validateMinute rejects it unless it is
        // exactly 12 ASCII digits.
        String end = payload.substring(delimiter + 1);
        validateMinute(start);
        validateMinute(end);
        // Example: a start at 23:00 and an end at 01:00 the next day give a span of 120; an end at
        // or before the start, or more than 48 hours (2880 minutes) later, is rejected.
        long spanMinutes = minuteIndex(end) - minuteIndex(start);
        if (spanMinutes <= 0 || spanMinutes > 2880) {
            throw error("INVALID_SLEEP_INTERVAL");
        }
        String segments = payload.substring(15, delimiter);
        if (segments.isEmpty() || segments.length() % 4 != 0) {
            throw error("INVALID_SLEEP_STAGE");
        }
        List<SleepStage> stages = new ArrayList<>();
        // Pre-seeding A to E both fixes the accepted stage letters for the containsKey check and
        // guarantees every total exists for the field map below.
        Map<String, Integer> totals = new LinkedHashMap<>();
        totals.put("A", 0);
        totals.put("B", 0);
        totals.put("C", 0);
        totals.put("D", 0);
        totals.put("E", 0);
        // Segments are read in order and letters may repeat: A030B045A015 totals 45 for A and 45
        // for B. Each segment must be 1 to 999 minutes.
        for (int offset = 0; offset < segments.length(); offset += 4) {
            String stage = segments.substring(offset, offset + 1);
            String digits = segments.substring(offset + 1, offset + 4);
            if (!totals.containsKey(stage) || !digits(digits)) {
                throw error("INVALID_SLEEP_STAGE");
            }
            int minutes = Integer.parseInt(digits);
            if (minutes < 1) throw error("INVALID_SLEEP_STAGE");
            stages.add(new SleepStage(stage, minutes));
            totals.put(stage, totals.get(stage) + minutes);
        }
        int durationMinutes = 0;
        for (Integer minutes : totals.values()) durationMinutes += minutes;
        // The 2880 cap applies to the sum of all five stages, including C and D.
        if (durationMinutes > 2880) {
            throw error("INVALID_SLEEP_STAGE");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // The duration counts only A, B and E, while C and D are reported on their own; for A030
        // B045 C010 the duration is 75 and the awake field is 10.
        fields.put("sleep_duration_minutes", String.valueOf(
                totals.get("A") + totals.get("B") + totals.get("E")));
        fields.put("sleep_deep_minutes", String.valueOf(totals.get("A")));
        fields.put("sleep_light_minutes", String.valueOf(totals.get("B")));
        fields.put("sleep_awake_minutes", String.valueOf(totals.get("C")));
        fields.put("sleep_unworn_minutes", String.valueOf(totals.get("D")));
        fields.put("sleep_rem_minutes", String.valueOf(totals.get("E")));
        // Unlike the other decoders, the sleep record also carries the end time and the ordered
        // stage list.
        return new HistoryRecord("sleep", type, start, fields, end, stages);
    }

    /**
     * Serves the three 14-character types: a 3-char type, an 8-digit MMddHHmm, and a 3-digit value
     * that is stored as text without being parsed.
     */
    private HistoryRecord shortTimestamp(String rawType,
                                         String column,
                                         String payload,
                                         int year) throws ProtocolException {
        requireLength(payload, 3 + 8 + 3);
        // The caller's year is prefixed to form yyyyMMddHHmm, so a year outside 2000 to 2099, or
        // one not written with four digits, fails validation.
        String time = year + payload.substring(3, 11);
        validateMinute(time);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(column, payload.substring(11));
        return record(rawType, payload, time, fields);
    }

    /**
     * Variable length: a 3-char type, a 10-digit yyyyMMddHH, then 1 to 6 step digits, so valid
     * payloads are 14 to 19 characters; no year argument is needed because the timestamp carries
     * one.
     */
    private HistoryRecord steps(String payload) throws ProtocolException {
        if (payload.length() < 3 + 10 + 1) {
            throw error("BAD_HISTORY_LENGTH");
        }
        // Step records are hourly, so the minutes are fixed at 00 to reuse the 12-digit
        // validation.
        String time = payload.substring(3, 13) + "00";
        validateMinute(time);
        String stepText = payload.substring(13);
        if (stepText.length() > 6) {
            throw error("BAD_HISTORY_LENGTH");
        }
        int steps = Integer.parseInt(stepText);
        if (steps < 0 || steps > 999999) {
            throw error("STEPS_OUT_OF_RANGE");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // The step text is stored as received, so leading zeros such as 000120 are kept.
        fields.put("steps", stepText);
        return record("steps", payload, time, fields);
    }

    private HistoryRecord bloodPressure(String payload) throws ProtocolException {
        // Exactly 25 characters: a 3-char type, a 12-digit time, one character at index 15 that is
        // skipped, then three 3-digit values.
        requireLength(payload, 3 + 12 + 1 + 3 + 3 + 3);
        String time = payload.substring(3, 15);
        validateMinute(time);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("pulse", payload.substring(16, 19));
        fields.put("blood_pressure_d", payload.substring(19, 22));
        fields.put("blood_pressure_s", payload.substring(22, 25));
        return record("blood_pressure", payload, time, fields);
    }

    private HistoryRecord temperature(String payload, int year) throws ProtocolException {
        // Exactly 16 characters: a 3-char type, an 8-digit MMddHHmm and a 5-digit raw value that
        // is stored unscaled.
        requireLength(payload, 3 + 8 + 5);
        String time = year + payload.substring(3, 11);
        validateMinute(time);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("temperature_raw_1_over_256_celsius", payload.substring(11));
        return record("temperature", payload, time, fields);
    }

    private HistoryRecord record(String rawType,
                                 String payload,
                                 String time,
                                 Map<String, String> fields) {
        // The type code is the payload's first three characters, whatever type string parse was
        // called with.
        return new HistoryRecord(rawType, payload.substring(0, 3), time, fields);
    }

    /**
     * Rejects invalid calendar values, including February 29 in non-leap years.
     */
    private void validateMinute(String time) throws ProtocolException {
        // The catch turns any remaining parse or slicing failure into the same
        // INVALID_HISTORY_TIME code.
        try {
            if (time == null || time.length() != 12 || !asciiDigits(time)) {
                throw error("INVALID_HISTORY_TIME");
            }
            int year = Integer.parseInt(time.substring(0, 4));
            int month = Integer.parseInt(time.substring(4, 6));
            int day = Integer.parseInt(time.substring(6, 8));
            int hour = Integer.parseInt(time.substring(8, 10));
            int minute = Integer.parseInt(time.substring(10, 12));
            // The year is limited to 2000 to 2099 and the day to the month's real length, so
            // February 30 or month 13 fails here.
            if (year < 2000 || year > 2099
                    || month < 1 || month > 12
                    || day < 1 || day > daysInMonth(year, month)
                    || hour < 0 || hour > 23
                    || minute < 0 || minute > 59) {
                throw error("INVALID_HISTORY_TIME");
            }
        } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
            throw error("INVALID_HISTORY_TIME");
        }
    }

    /** Stable wall-clock ordinal with fixed +08:00 and no observed DST transitions. */
    private long minuteIndex(String time) throws ProtocolException {
        // Validation runs first so the calendar only sees in-range fields; if the non-lenient
        // calendar still throws from getTimeInMillis, that is mapped to INVALID_SLEEP_INTERVAL.
        validateMinute(time);
        Calendar calendar =
                new GregorianCalendar(CHINA_FIXED_OFFSET);
        calendar.setLenient(false);
        // clear() zeroes the milliseconds, so the division below lands exactly on a minute
        // boundary.
        calendar.clear();
        calendar.set(
                Integer.parseInt(time.substring(0, 4)),
                Integer.parseInt(time.substring(4, 6)) - 1,
                Integer.parseInt(time.substring(6, 8)),
                Integer.parseInt(time.substring(8, 10)),
                Integer.parseInt(time.substring(10, 12)),
                0);
        try {
            return calendar.getTimeInMillis() / 60_000L;
        } catch (IllegalArgumentException ignored) {
            throw error("INVALID_SLEEP_INTERVAL");
        }
    }

    private int daysInMonth(int year, int month) {
        if (month == 2) {
            // Within the accepted 2000 to 2099 range this reduces to divisibility by four, since
            // 2000 is a leap year under the 400 rule.
            return ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 29 : 28;
        }
        return (month == 4 || month == 6 || month == 9 || month == 11) ? 30 : 31;
    }

    private void requireLength(String value, int length) throws ProtocolException {
        if (value.length() != length) throw error("BAD_HISTORY_LENGTH");
    }

    /**
     * Uses Character.isDigit, which also accepts non-ASCII decimal digits, and returns true for an
     * empty string; timestamps are checked again with asciiDigits.
     */
    private boolean digits(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    /** Accepts only ASCII digits, rejecting other Unicode decimal digits. */
    private boolean asciiDigits(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') return false;
        }
        return true;
    }

    /**
     * Only builds the exception; each call site throws it, and the code is also repeated in the
     * message.
     */
    private ProtocolException error(String code) {
        return new ProtocolException(code, "SmartRing history payload rejected: " + code);
    }
}
