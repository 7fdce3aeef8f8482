package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HistoryRecordEvent {

    private HistoryRecordEvent() {
    }

    public static Map<String, Object> from(String sourceCommand, String payloadHex, HistoryRecord record)
        throws ProtocolException {
        if (sourceCommand == null || payloadHex == null || record == null) throw error("HISTORY_EVENT_REQUIRED");
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "historyRecord");
        event.put("state", "RECEIVED");
        event.put("sourceCommand", sourceCommand);
        event.put("recordType", record.recordType);
        event.put("vendorIndex", record.vendorIndex);
        event.put("vendorMeasuredAtRaw", record.vendorMeasuredAtRaw);
        event.put("measuredAt", toOffsetTime(record.vendorMeasuredAtRaw));
        event.put("timezone", "Asia/Shanghai");
        event.put("quality", "valid");
        event.put("rawPayloadDigest", sha256(sourceCommand + "\u0000" + payloadHex));
        List<Map<String, Object>> metrics = new ArrayList<>();
        for (Map.Entry<String, String> metric : record.metrics.entrySet()) {
            String name = metric.getKey();
            double value;
            try { value = Double.parseDouble(metric.getValue()); }
            catch (NumberFormatException exception) { throw error("INVALID_HISTORY_METRIC"); }
            if ("temperature_raw_1_over_256_celsius".equals(name)) {
                value = value / 256.0d;
                name = "temperature";
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", name);
            item.put("value", value);
            metrics.add(item);
        }
        event.put("metrics", metrics);
        if (record.sleepEndedAtRaw != null) {
            event.put("sleepEndedAt", toOffsetTime(record.sleepEndedAtRaw));
            List<Map<String, Object>> stages = new ArrayList<>();
            for (SleepStage stage : record.sleepStages) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("code", stage.code);
                item.put("minutes", stage.minutes);
                stages.add(item);
            }
            event.put("sleepStages", stages);
        }
        return event;
    }

    private static String toOffsetTime(String vendorMinuteLocal) throws ProtocolException {
        try {
            if (vendorMinuteLocal == null || vendorMinuteLocal.length() != 12 || !asciiDigits(vendorMinuteLocal))
                throw new IllegalArgumentException("invalid vendor minute");
            int year = Integer.parseInt(vendorMinuteLocal.substring(0, 4));
            int month = Integer.parseInt(vendorMinuteLocal.substring(4, 6));
            int day = Integer.parseInt(vendorMinuteLocal.substring(6, 8));
            int hour = Integer.parseInt(vendorMinuteLocal.substring(8, 10));
            int minute = Integer.parseInt(vendorMinuteLocal.substring(10, 12));
            if (year < 2000 || year > 2099 || month < 1 || month > 12 || day < 1
                || day > daysInMonth(year, month) || hour < 0 || hour > 23 || minute < 0 || minute > 59)
                throw new IllegalArgumentException("invalid vendor minute");
            return vendorMinuteLocal.substring(0, 4) + "-" + vendorMinuteLocal.substring(4, 6) + "-"
                + vendorMinuteLocal.substring(6, 8) + "T" + vendorMinuteLocal.substring(8, 10)
                + ":" + vendorMinuteLocal.substring(10, 12) + ":00+08:00";
        } catch (RuntimeException exception) {
            throw error("INVALID_HISTORY_TIME");
        }
    }

    private static boolean asciiDigits(String value) {
        for (int index = 0; index < value.length(); index++) {
            char digit = value.charAt(index);
            if (digit < '0' || digit > '9') return false;
        }
        return true;
    }

    private static int daysInMonth(int year, int month) {
        if (month == 2) return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
        return month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
    }

    private static String sha256(String value) throws ProtocolException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.US_ASCII));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte octet : hash) hex.append(String.format("%02x", octet & 0xff));
            return hex.toString();
        } catch (Exception exception) {
            throw error("HISTORY_DIGEST_UNAVAILABLE");
        }
    }

    private static ProtocolException error(String code) {
        return new ProtocolException(code, "SmartRing history event rejected: " + code);
    }
}
