/*
 * Builds the ASCII command frames that open a ring session (a clock-setting 0503 frame and an
 * empty 0502 settings request) and tracks the replies to them in Session. Session starts at
 * TIME_SYNC, moves to SETTINGS_SYNC once the time reply is confirmed, reaches HISTORY_SYNC once
 * both replies are confirmed, and becomes READY after history is persisted. A malformed or
 * unexpected reply moves it to FAILED, and no method leads out of FAILED. The delay getters expose
 * fixed timings for the caller to schedule these steps.
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

public final class RingInitializationContract {
  public enum Stage { TIME_SYNC, SETTINGS_SYNC, HISTORY_SYNC, READY, FAILED }

  private static final long TIME_SYNC_DELAY_MS = 2000L;
  private static final long SETTINGS_READ_DELAY_MS = 3000L;
  private static final long CHARGING_READ_DELAY_MS = 500L;
  private static final long INITIALIZATION_TIMEOUT_MS = 30000L;
  private static final long SETTINGS_CONFIRMATION_POLL_MS = 500L;

  private RingInitializationContract() {}

  public static String timePayload(Calendar calendar) {
    if (calendar == null) throw new IllegalArgumentException("TIME_REQUIRED");
    int day = calendar.get(Calendar.DAY_OF_WEEK);
    // Calendar numbers days from Sunday = 1 to Saturday = 7, so this maps them to Monday = 1
    // through Sunday = 7. For example, Wednesday (4) becomes 3 and Sunday (1) becomes 7. The month
    // below gets + 1 because Calendar months start at zero, and the payload comes to 16 digits.
    int ruleDay = day == Calendar.SUNDAY ? 7 : day - 1;
    return String.format(
        Locale.US,
        "%04d%02d%02d%02d%02d%02d%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
        calendar.get(Calendar.SECOND),
        ruleDay);
  }

  public static byte[] timeSyncFrame(Calendar calendar) {
    return frame("0503", timePayload(calendar));
  }

  public static byte[] settingsRequestFrame() {
    return frame("0502", "");
  }

  /**
   * A frame is "DC", the payload length as two digits, "01", the command, the payload, then "LT".
   * The 99-character limit keeps the length to two digits. For example, the settings request
   * becomes "DC00010502LT", and a time sync starts "DC16010503".
   */
  private static byte[] frame(String command, String payload) {
    if (payload == null || payload.length() > 99)
      throw new IllegalArgumentException("INITIALIZATION_PAYLOAD_INVALID");
    return String.format(Locale.US, "DC%02d01%s%sLT", payload.length(), command, payload)
        .getBytes(StandardCharsets.US_ASCII);
  }

  public static long timeSyncDelayMs() {
    return TIME_SYNC_DELAY_MS;
  }

  public static long settingsReadDelayMs() {
    return SETTINGS_READ_DELAY_MS;
  }

  public static long chargingReadDelayMs() {
    return CHARGING_READ_DELAY_MS;
  }

  public static long initializationTimeoutMs() {
    return INITIALIZATION_TIMEOUT_MS;
  }

  public static long settingsConfirmationPollMs() {
    return SETTINGS_CONFIRMATION_POLL_MS;
  }

  public static final class Session {
    private Stage stage = Stage.TIME_SYNC;
    private boolean timeConfirmed;
    private boolean settingsConfirmed;
    private RingFrame settingsFrame;

    public Stage stage() {
      return stage;
    }

    public boolean isReady() {
      return stage == Stage.READY;
    }

    /**
     * Lets history sync start once the time is confirmed, even if no 0502 reply has come yet. If
     * it is called in the wrong state, it returns false and does not fail the session.
     */
    public boolean beginAutomaticHistoryAfter0502() {
      if (stage != Stage.SETTINGS_SYNC || !timeConfirmed) return false;
      stage = Stage.HISTORY_SYNC;
      return true;
    }

    public RingFrame settingsFrame() {
      return settingsFrame;
    }

    /**
     * Only accepts type "02" replies to a command that is not yet confirmed, so a duplicate reply
     * is not expected. Nothing is expected once history sync has begun.
     */
    public boolean expects(RingFrame frame) {
      if (frame == null
          || !"02".equals(frame.type)
          || stage == Stage.FAILED
          || stage == Stage.HISTORY_SYNC
          || stage == Stage.READY) return false;
      if ("0503".equals(frame.command)) return !timeConfirmed;
      return "0502".equals(frame.command) && !settingsConfirmed;
    }

    /**
     * Unlike expects, this ignores the stage and the confirmation flags, so late or duplicate
     * replies can still be recognised as part of initialization.
     */
    public boolean belongsToInitialization(RingFrame frame) {
      if (frame == null || !"02".equals(frame.type)) return false;
      return "0503".equals(frame.command) || "0502".equals(frame.command);
    }

    public boolean finishHistoryAfterPersistence() {
      if (stage != Stage.HISTORY_SYNC) return fail();
      stage = Stage.READY;
      return true;
    }

    /**
     * Goes straight to READY only for a local diagnostic that persisted no history. On a mismatch
     * it returns false without failing the session.
     */
    public boolean finishLocalDiagnosticWithoutHistory(
        boolean localDiagnostic, boolean persistedHistory) {
      if (!localDiagnostic || persistedHistory)
        return false;
      if (stage != Stage.SETTINGS_SYNC && stage != Stage.HISTORY_SYNC) return false;
      stage = Stage.READY;
      return true;
    }

    public boolean accept(RingFrame frame) {
      // Any frame that expects rejects, including a duplicate, fails the whole session.
      if (!expects(frame)) return fail();
      if ("0503".equals(frame.command)) {
        if (!"1".equals(frame.payload)) return fail();
        timeConfirmed = true;
      } else if ("0502".equals(frame.command)) {
        if (frame.payload == null || frame.payload.length() != 49) return fail();
        settingsConfirmed = true;
        settingsFrame = frame;
      }
      // The stage is worked out again from both flags, so the order of the replies does not
      // matter. If 0502 arrives first, the stage stays TIME_SYNC, and the later 0503 moves it
      // straight to HISTORY_SYNC.
      stage =
          timeConfirmed && settingsConfirmed
              ? Stage.HISTORY_SYNC
              : timeConfirmed ? Stage.SETTINGS_SYNC : Stage.TIME_SYNC;
      return true;
    }

    private boolean fail() {
      stage = Stage.FAILED;
      return false;
    }
  }
}
