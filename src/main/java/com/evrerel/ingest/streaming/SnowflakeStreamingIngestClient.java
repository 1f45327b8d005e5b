package com.evrerel.ingest.streaming;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A client that opens channels on a pipe; build one with SnowflakeStreamingIngestClientFactory. */
public interface SnowflakeStreamingIngestClient {

  /** Open a channel, keeping its latest committed offset token */
  OpenChannelResult openChannel(String channelName);

  /** Open a channel; a non-null offset token becomes its latest committed offset token */
  OpenChannelResult openChannel(String channelName, String offsetToken);

  /** Start a flush of every channel without waiting */
  void initiateFlush();

  /** Close the client, waiting for its channels to flush */
  void close();

  /** Close the client; the future completes when it is closed */
  CompletableFuture<Void> close(boolean waitForFlush, Duration timeoutDuration);

  /** Drop a channel by name */
  void dropChannel(String channelName);

  /** Latest committed offset token of each named channel */
  Map<String, String> getLatestCommittedOffsetTokens(List<String> channelNames);

  /** Status of each named channel */
  ChannelStatusBatch getChannelStatus(List<String> channelNames);

  boolean isClosed();

  String getClientName();

  String getDBName();

  String getSchemaName();

  String getPipeName();

  /** Wait for every channel to flush; the future fails with TimeoutException on time-out */
  CompletableFuture<Void> waitForFlush(Duration timeoutDuration);
}
