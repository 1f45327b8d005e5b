package com.evrerel.ingest.streaming;

/** Error codes, each with the name the native core answers with for it. */
public enum ErrorCode {
  FATAL("Fatal"),
  CLOSED_CLIENT_ERROR("ClosedClientError"),
  CLOSED_CHANNEL_ERROR("ClosedChannelError"),
  INVALID_ARGUMENT("InvalidArgument"),
  TOKEN_CHECKER_ERROR("TokenCheckerError"),
  INVALID_CHANNEL_ERROR("InvalidChannelError"),
  SERIALIZATION_ERROR("SerializationError");

  private final String errorCodeName;

  ErrorCode(String errorCodeName) {
    this.errorCodeName = errorCodeName;
  }

  public String getErrorCodeName() {
    return errorCodeName;
  }
}
