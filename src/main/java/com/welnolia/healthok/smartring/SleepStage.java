/*
 * An immutable stage code with its minutes, created only within this package.
 */
package com.welnolia.healthok.smartring;

public
final class SleepStage {
  public final String code;
  public final int minutes;

  SleepStage(String code, int minutes) {
    this.code = code;
    this.minutes = minutes;
  }
}
