package com.evrerel.ingest.streaming;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/** A named channel that appends rows to a pipe, each batch with its offset tokens. */
public interface SnowflakeStreamingIngestChannel {

  /** Close the channel after flushing it */
  void close();

  /** Close the channel, flushing it first when waitForFlush is true */
  void close(boolean waitForFlush, Duration timeoutDuration) throws TimeoutException;

  /** Wait for the channel to flush; the future fails with TimeoutException on time-out */
  CompletableFuture<Void> waitForFlush(Duration timeoutDuration);

  /** Append one row with its offset token */
  void appendRow(Map<String, Object> row, String offsetToken);

  /** Append rows; endOffsetToken becomes the committed token once they are committed */
  void appendRows(
      Iterable<Map<String, Object>> rows, String startOffsetToken, String endOffsetToken);

  String getLatestCommittedOffsetToken();

  ChannelStatus getChannelStatus();

  /** Complete once tokenChecker accepts the latest committed offset token */
  CompletableFuture<Void> waitForCommit(Predicate<String> tokenChecker, Duration timeoutDuration);

  /** Start a flush without waiting */
  void initiateFlush();

  boolean isClosed();

  String getChannelName();

  String getDBName();

  String getSchemaName();

  String getPipeName();

  /** DB.SCHEMA.PIPE */
  String getFullyQualifiedPipeName();

  /** DB.SCHEMA.PIPE.CHANNEL */
  String getFullyQualifiedChannelName();
}
