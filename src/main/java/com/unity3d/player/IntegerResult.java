/*
 * Immutable int outcome. A success carries the value and a null error, while a failure carries the
 * exception and a value of 0.
 */
package com.unity3d.player;

public final class IntegerResult {
  private final boolean isFailure;
  private final Exception error;
  private final int value;

  public IntegerResult(boolean isFailure, int value, Exception error) {
    this.isFailure = isFailure;
    this.value = value;
    this.error = error;
  }

  public boolean getIsFailure() {
    return isFailure;
  }

  public int getValue() {
    return value;
  }

  public String getError() {
    // Call this only when getIsFailure is true, since error is null otherwise. A null or
    // whitespace-only message gives Class.toString(), such as "class java.lang.Exception".
    String err = error.getMessage();
    boolean isEmpty = (err == null || err.trim().isEmpty());
    return isEmpty ? error.getClass().toString() : err;
  }

  public static IntegerResult success(int value) {
    return new IntegerResult(false, value, null);
  }

  public static IntegerResult failure(Exception error) {
    return new IntegerResult(true, 0, error);
  }
}
