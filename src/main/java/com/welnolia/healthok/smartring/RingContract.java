/*
 * Gathers the ring's protocol constants: the Bluetooth service and characteristic UUIDs, and the
 * command sets that the parser, decoder and request builder check against. Helpers build start
 * request frames and classify commands as forbidden writes.
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class RingContract {
    public static final String PROVIDER = "smartring_f01";
    public static final UUID SERVICE_DC00 = uuid("dc00");
    public static final UUID NOTIFY_DC01 = uuid("dc01");
    public static final UUID WRITE_DC02 = uuid("dc02");

    public static final Set<String> REALTIME_START_COMMANDS =
            immutable("0100", "0200", "0700", "0802", "0900");
    /**
     * Holds the same codes as REALTIME_START_COMMANDS, as a separate set that the decoder checks
     * for start responses on the notify channel.
     */
    public static final Set<String> DC01_START_RESPONSE_COMMANDS =
            immutable("0100", "0200", "0700", "0802", "0900");
    public static final Set<String> DC02_REALTIME_REPORT_COMMANDS = immutable(
            "0802", "1100", "1101", "1102", "1103",
            "1200", "1201", "1202", "1203",
            "1600", "1601", "1602", "1603",
            "1900", "1901", "1902", "1903");
    public static final Set<String> KNOWN_COMMANDS = immutable(
            "0100", "0200", "0300", "0301", "0500", "0501", "0503", "0506", "0700",
            "0800", "0801", "0802", "0900", "0901", "0902", "0C00", "0C01", "0C05",
            "1100", "1101", "1102", "1103", "1104", "1200", "1201", "1202", "1203",
            "1204", "1303", "1500", "1501", "1502", "1505", "1506", "1600", "1601",
            "1602", "1603", "1604", "1802", "1900", "1901", "1902", "1903", "1904",
            "1C00", "1C01");
    public static final Set<String> CANDIDATE_NAMES = immutable("F01");
    public static final Set<String> HISTORY_COMMANDS = immutable(
            "1105", "1106", "1205", "1206", "1300", "1301", "1400", "1401", "1402",
            "1605", "1606", "1800", "1801", "1905", "1906");
    public static final Set<String> BLOCKED_COMMANDS = immutable(
            "0502", "0505", "0507", "050A", "0602", "0404", "0405", "1407", "DF01", "DF02");

    private RingContract() {
    }

    /**
     * A write is forbidden when it is 0502, a history or blocked command, or begins with 14; a
     * null command throws NullPointerException at startsWith.
     */
    public static boolean isForbiddenWrite(String command) {
        return "0502".equals(command) || HISTORY_COMMANDS.contains(command) ||
                BLOCKED_COMMANDS.contains(command) || command.startsWith("14");
    }

    public static byte[] requestFrame(String command) {
        if (!REALTIME_START_COMMANDS.contains(command)) {
            throw new IllegalArgumentException("REALTIME_COMMAND_NOT_ALLOWED");
        }
        // Example: 0100 becomes DC00010100LT, a 12-byte frame with length 00, type 01 and no
        // payload, the smallest size the parser accepts.
        return ("DC0001" + command + "LT").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Expands a 16-bit short ID into the Bluetooth base UUID; for example, dc02 becomes
     * 0000dc02-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String value) {
        return UUID.fromString("0000" + value + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Returns unmodifiable sets, so callers cannot change the shared constants.
     */
    private static Set<String> immutable(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
