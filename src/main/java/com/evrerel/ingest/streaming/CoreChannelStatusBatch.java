package com.evrerel.ingest.streaming;

import java.util.HashMap;
import java.util.Map;

/** Statuses of several channels, by name, as the native core answers them. */
class CoreChannelStatusBatch {
  private Map<String, CoreChannelStatus> channelStatuses;

  public Map<String, CoreChannelStatus> getChannelStatuses() {
    return channelStatuses;
  }

  ChannelStatusBatch toChannelStatusBatch() {
    Map<String, ChannelStatus> batch = new HashMap<>();
    channelStatuses.forEach((name, status) -> batch.put(name, status.toChannelStatus()));
    return new ChannelStatusBatch(batch);
  }
}
