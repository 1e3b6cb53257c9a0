/*
 * Immutable outcome of an operation that yields a boolean. success stores the value with no error,
 * and failure stores the exception with the value forced to false.
 */
package com.unity3d.player;

public final class BooleanResult {
  private final boolean isFailure;
  private final Exception error;
  private final boolean value;

  public BooleanResult(boolean isFailure, boolean value, Exception error)
  {
      this.isFailure = isFailure;
      this.value = value;
      this.error = error;
  }

  public boolean getIsFailure() {
      return isFailure;
  }

  public boolean getValue() {
      return value;
  }

  public String getError() {
    // Call this only on a failure, because success leaves error null. A blank message falls back
    // to the class string, such as "class java.io.IOException".
    String err = error.getMessage();
    boolean isEmpty = (err == null || err.trim().isEmpty());
    return isEmpty ? error.getClass().toString() : err;
  }

  public static BooleanResult success(boolean value) {
      return new BooleanResult(false, value, null);
  }

  public static BooleanResult failure(Exception error) {
      return new BooleanResult(true, false, error);
  }
}
