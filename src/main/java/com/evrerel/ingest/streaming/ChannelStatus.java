package com.evrerel.ingest.streaming;

/** Status of a channel: "SUCCESS" while it is valid, and its latest committed offset token. */
public class ChannelStatus {
  private final String statusCode;
  private final String latestCommittedOffsetToken;

  public ChannelStatus(String statusCode, String latestCommittedOffsetToken) {
    this.statusCode = statusCode;
    this.latestCommittedOffsetToken = latestCommittedOffsetToken;
  }

  public String getStatusCode() {
    return statusCode;
  }

  public String getLatestCommittedOffsetToken() {
    return latestCommittedOffsetToken;
  }
}
