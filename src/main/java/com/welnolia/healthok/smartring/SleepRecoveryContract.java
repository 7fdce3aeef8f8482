/*
 * Builds an empty-payload frame, "DC0001" followed by the command and "LT", only for 0403 or 0405.
 * Any other command throws.
 */
package com.welnolia.healthok.smartring;

import java.nio.charset.StandardCharsets;

public final class SleepRecoveryContract {
  private SleepRecoveryContract() {}

  public static byte[] request(String command) {
    if (!"0403".equals(command) && !"0405".equals(command))
      throw new SecurityException("SLEEP_RECOVERY_COMMAND_NOT_ALLOWED");
    return ("DC0001" + command + "LT").getBytes(StandardCharsets.US_ASCII);
  }
}
