/*
 * Immutable float outcome. A success carries the value and a null error, while a failure carries
 * the exception and 0f.
 */
package com.unity3d.player;

public final class FloatResult {
  private final boolean isFailure;
  private final Exception error;
  private final float value;

  public FloatResult(boolean isFailure, float value, Exception error) {
    this.isFailure = isFailure;
    this.value = value;
    this.error = error;
  }

  public boolean getIsFailure() {
    return isFailure;
  }

  public float getValue() {
    return value;
  }

  public String getError() {
    // Call this only when getIsFailure is true, since error is null otherwise. A null or
    // whitespace-only message gives Class.toString(), such as "class java.lang.Exception".
    String err = error.getMessage();
    boolean isEmpty = (err == null || err.trim().isEmpty());
    return isEmpty ? error.getClass().toString() : err;
  }

  public static FloatResult success(float value) {
    return new FloatResult(false, value, null);
  }

  public static FloatResult failure(Exception error) {
    return new FloatResult(true, 0f, error);
  }
}
