package com.evrerel.ingest.streaming;

/** The JSON answer of a native call: a result, or an error code name with a message. */
class FFIResult<T> {
  private T result;
  private String errorCodeName;
  private String message;

  public T getResult() {
    return result;
  }

  public String getErrorCodeName() {
    return errorCodeName;
  }

  public String getMessage() {
    return message;
  }
}
