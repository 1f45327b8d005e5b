/*
 * Wraps a map from channel name to ChannelStatus, keeping and returning the caller's map itself,
 * without copying it.
 */
package com.evrerel.ingest.streaming;

import java.util.Map;

/** Status of several channels, by channel name. */
public class ChannelStatusBatch {
  private final Map<String, ChannelStatus> channelStatusBatch;

  public ChannelStatusBatch(Map<String, ChannelStatus> channelStatusBatch) {
    this.channelStatusBatch = channelStatusBatch;
  }

  public Map<String, ChannelStatus> getChannelStatusBatch() {
    return channelStatusBatch;
  }
}
