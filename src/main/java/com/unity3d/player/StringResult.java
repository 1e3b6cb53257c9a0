/*
 * Immutable String outcome. A success stores the given value, which may itself be null, while a
 * failure stores the exception and a null value.
 */
package com.unity3d.player;

public final class StringResult {
  private final boolean isFailure;
  private final Exception error;
  private final String value;

  public StringResult(boolean isFailure, String value, Exception error) {
    this.isFailure = isFailure;
    this.value = value;
    this.error = error;
  }

  public boolean getIsFailure() {
    return isFailure;
  }

  public String getValue() {
    return value;
  }

  public String getError() {
    // Call this only on a failure, because success leaves error null. A null or blank message is
    // replaced by the class string, such as "class java.lang.Exception".
    String err = error.getMessage();
    boolean isEmpty = (err == null || err.trim().isEmpty());
    return isEmpty ? error.getClass().toString() : err;
  }

  public static StringResult success(String value) {
    return new StringResult(false, value, null);
  }

  public static StringResult failure(Exception error) {
    return new StringResult(true, null, error);
  }
}
