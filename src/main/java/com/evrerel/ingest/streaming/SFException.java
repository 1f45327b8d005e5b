package com.evrerel.ingest.streaming;

/** Error of the ingest client, named by an ErrorCode or by the native core's error code name. */
public class SFException extends RuntimeException {
  private final String errorCodeName;

  public SFException(ErrorCode errorCode, String message) {
    this(errorCode, message, null);
  }

  public SFException(ErrorCode errorCode, String message, Throwable cause) {
    this(errorCode.getErrorCodeName(), message, cause);
  }

  SFException(String errorCodeName, String message, Throwable cause) {
    super(errorCodeName + ": " + message, cause);
    this.errorCodeName = errorCodeName;
  }

  public String getErrorCodeName() {
    return errorCodeName;
  }
}
