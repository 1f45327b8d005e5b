package com.evrerel.ingest.streaming;

/** A channel's status as the native core answers it. */
class CoreChannelStatus {
  private String statusCode;
  private String latestCommittedOffsetToken;

  public String getStatusCode() {
    return statusCode;
  }

  public String getLatestCommittedOffsetToken() {
    return latestCommittedOffsetToken;
  }

  ChannelStatus toChannelStatus() {
    return new ChannelStatus(statusCode, latestCommittedOffsetToken);
  }
}
