/*
 * Implements one ingest channel by delegating every operation to FFIChannel, using the RustPointer
 * of the native channel this object holds. Rows are serialized to newline-delimited JSON bytes and
 * passed to the native side together with their row count and byte length. waitForFlush and
 * waitForCommit return futures that are completed by tasks on the supplied ExecutorService, and
 * waitForCommit reschedules itself every second until a caller-supplied predicate accepts the
 * latest committed offset token, the channel closes or turns invalid, or the timeout passes.
 * Native error codes are converted here into TimeoutException or ignored on an already closed
 * channel.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.util.ByteArrayBuilder;
import com.evrerel.shaded.jackson.databind.SequenceWriter;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/** Snowflake Streaming Ingest Channel Implementation */
class SnowflakeStreamingIngestChannelInternal implements SnowflakeStreamingIngestChannel {

  // Rust channel instance pointer
  private final RustPointer channelPtr;

  /**
   * Runs the background task of waitForFlush and every polling step of waitForCommit, including
   * the delayed reschedules.
   */
  private final ExecutorService executorService;

  // Check commit status every 1 second
  protected static final int WAIT_FOR_COMMIT_CHECK_INTERVAL_MS = 1000;

  SnowflakeStreamingIngestChannelInternal(RustPointer channelPtr, ExecutorService executorService) {
    this.channelPtr = channelPtr;
    this.executorService = executorService;
  }

  @Override
  public void close() {
    // This delegates with waitForFlush set to true and a zero timeout, and turns the checked
    // TimeoutException into an unchecked RuntimeException.
    try {
      // Call the other close method with default parameters
      close(true, Duration.ZERO);
    } catch (TimeoutException e) {
      throw new RuntimeException("Close operation timed out", e);
    }
  }

  @Override
  public void close(boolean waitForFlush, Duration timeoutDuration) throws TimeoutException {
    // A null duration is allowed and becomes a timeout of 0 seconds.
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    // getSeconds drops the fractional part, so 1500 ms becomes 1 second and 500 ms becomes 0, the
    // same value sent for null.
    int timeoutInSeconds = timeoutDuration == null ? 0 : (int) timeoutDuration.getSeconds();
    try {
      FFIChannel.closeChannelFFI(channelPtr, waitForFlush, timeoutInSeconds);
    } catch (SFException e) {
      // The native flush-timeout code becomes a TimeoutException, and a channel that is already
      // closed is ignored, so calling close twice does not throw.
      if (e.getErrorCodeName().equals("ChannelWaitForFlushTimeout")) {
        throw new TimeoutException(e.getMessage());
      } else if (e.getErrorCodeName().equals(ErrorCode.CLOSED_CHANNEL_ERROR.getErrorCodeName())) {
        // Do nothing if the channel is already closed, just return
      } else {
        throw e;
      }
    }

  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    if (timeoutDuration != null && timeoutDuration.isNegative()) {
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    }

    // This makes a native call and throws on the caller's thread, before anything is scheduled,
    // instead of failing through the future.
    if (isClosed()) {
      throw new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel closed for waitForFlush");
    }

    int timeoutInSeconds = timeoutDuration == null ? 0 : (int) timeoutDuration.getSeconds();

    // The future returned by supplyAsync is discarded, and the result reaches the caller only
    // through this separate future, which the task completes.
    CompletableFuture<Void> flushFuture = new CompletableFuture<>();

    CompletableFuture.supplyAsync(
        () -> {
          try {
            FFIChannel.waitForFlushFFI(channelPtr, timeoutInSeconds);
            flushFuture.complete(null);
          } catch (SFException e) {
            // This mirrors close: a native flush timeout completes the future with a
            // TimeoutException rather than an SFException.
            if (e.getErrorCodeName().equals("ChannelWaitForFlushTimeout")) {
              flushFuture.completeExceptionally(new TimeoutException(e.getMessage()));
            } else {
              flushFuture.completeExceptionally(e);
            }
          } catch (Exception e) {
            SFException exception =
                new SFException(
                    ErrorCode.FATAL, "Unexpected error while waiting for flush", e);
            flushFuture.completeExceptionally(exception);
          }
          return null;
        },
        executorService);

    return flushFuture;
  }

  @Override
  public void appendRow(@Nonnull Map<String, Object> row, @Nullable String offsetToken) {
    // A single row uses the same token as both its start and end offset.
    appendRows(Collections.singletonList(row), offsetToken, offsetToken);
  }

  @Override
  public void appendRows(
      @Nonnull Iterable<Map<String, Object>> rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken) {

    // Serialization runs first, and getIterableSize then walks rows again when it is not a
    // Collection, so rows must be iterable more than once for the count to match the bytes.
    byte[] serializedRows = serializeRowsToBytes(rows);

    FFIChannel.appendRowsFFI(
        channelPtr,
        serializedRows,
        startOffsetToken,
        endOffsetToken,
        getIterableSize(rows),
        serializedRows.length);
  }

  /**
   * Writes every row through the NDJSON writer into a growable byte buffer; the writer is closed
   * before toByteArray so that buffered output is included. An IOException becomes SFException
   * with SERIALIZATION_ERROR.
   */
  byte[] serializeRowsToBytes(Iterable<Map<String, Object>> rows) {
    try {
      try (ByteArrayBuilder byteBuf = new ByteArrayBuilder()) {
        SequenceWriter writer = Utils.NDJSON_OBJECT_WRITER.writeValues(byteBuf);
        writer.writeAll(rows);
        writer.close();
        final byte[] result = byteBuf.toByteArray();
        byteBuf.release();
        return result;
      }
    } catch (IOException e) {
      throw new SFException(
          ErrorCode.SERIALIZATION_ERROR, "Error when serializing rows to new line delimited json", e);
    }
  }

  @Override
  public String getLatestCommittedOffsetToken() {
    // Fetches the full native status on every call and returns only its token.
    return getChannelStatus().getLatestCommittedOffsetToken();
  }

  @Override
  public ChannelStatus getChannelStatus() {
    return FFIChannel.getChannelStatusFFI(channelPtr).toChannelStatus();
  }

  @Override
  public CompletableFuture<Void> waitForCommit(
      Predicate<String> tokenChecker, Duration timeoutDuration) {
    // Unlike close and waitForFlush, a null timeoutDuration is not accepted here, because
    // isNegative is called on it directly.
    if (timeoutDuration.isNegative()) {
      throw new SFException(ErrorCode.INVALID_ARGUMENT, "timeoutDuration cannot be negative");
    }
    if (tokenChecker == null) {
      throw new SFException(ErrorCode.INVALID_ARGUMENT, "tokenChecker cannot be null");
    }
    // The start time is taken on the caller's thread, so time spent waiting in the executor queue
    // counts against the timeout.
    long startTimeMillis = System.currentTimeMillis();
    long timeoutMillis = timeoutDuration.toMillis();

    CompletableFuture<Void> commitFuture = new CompletableFuture<>();

    CompletableFuture.supplyAsync(
        () -> {
          checkForCommitWithDelay(
              tokenChecker, startTimeMillis, timeoutMillis, executorService, commitFuture);
          return null;
        },
        executorService);

    return commitFuture;
  }

  /**
   * Runs one poll and stops after the first decisive outcome, in this order: future already done,
   * channel closed, predicate accepts the token, status not SUCCESS, timeout passed. Otherwise it
   * schedules itself again, so no thread sleeps between polls.
   */
  private void checkForCommitWithDelay(
      Predicate<String> tokenChecker,
      long startTimeMillis,
      long timeoutMillis,
      ExecutorService executor,
      CompletableFuture<Void> commitFuture) {
    try {
      // If the caller has already completed or cancelled the future, polling stops here and no
      // further native calls are made.
      if (commitFuture.isDone()) {
        return;
      }

      if (isClosed()) {
        commitFuture.completeExceptionally(
            new SFException(ErrorCode.CLOSED_CHANNEL_ERROR, "Channel closed for waitForCommit"));
        return;
      }

      ChannelStatus channelStatus = getChannelStatus();
      String currentChannelCommittedToken = channelStatus.getLatestCommittedOffsetToken();

      boolean reachTargetToken = false;
      try {
        // Exceptions thrown by the caller's predicate are caught so that they fail the future with
        // TOKEN_CHECKER_ERROR instead of being lost in the executor.
        if (tokenChecker.test(currentChannelCommittedToken)) {
          reachTargetToken = true;
        }
      } catch (Exception e) {
        SFException sfException =
            new SFException(
                ErrorCode.TOKEN_CHECKER_ERROR,
                "Unexpected error when comparing lastCommittedOffsetToken with tokenChecker",
                e);
        commitFuture.completeExceptionally(sfException);
        return;
      }

      // The token is checked before the status code, so a channel that has reached the target
      // token succeeds even if its status is no longer SUCCESS.
      if (reachTargetToken) {
        commitFuture.complete(null);
        return;
      }

      if (!channelStatus.getStatusCode().equals("SUCCESS")) {
        commitFuture.completeExceptionally(
            new SFException(
                ErrorCode.INVALID_CHANNEL_ERROR,
                "Channel is invalid in the remote with status: " + channelStatus.getStatusCode()));
        return;
      }

      // For example, with a 2500 ms timeout and 2000 ms elapsed, the next delay is min(1000, 500)
      // = 500 ms; with a zero timeout the token is checked once and the future then times out.
      long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
      if (elapsedTimeMillis >= timeoutMillis) {
        commitFuture.completeExceptionally(new TimeoutException("Wait for commit timed out"));
        return;
      }

      long remainingTimeMillis = Math.max(0, timeoutMillis - elapsedTimeMillis);
      long delayMs = Math.min(WAIT_FOR_COMMIT_CHECK_INTERVAL_MS, remainingTimeMillis);

      // delayedExecutor hands the next poll to the same executor after delayMs, which keeps the
      // completion of the future on that executor.
      CompletableFuture.supplyAsync(
          () -> {
            checkForCommitWithDelay(
                tokenChecker, startTimeMillis, timeoutMillis, executor, commitFuture);
            return null;
          },
          CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS, executor));
    } catch (SFException e) {
      commitFuture.completeExceptionally(e);
    } catch (Exception e) {
      SFException sfException =
          new SFException(ErrorCode.FATAL, "Unexpected error while waiting for commit", e);
      commitFuture.completeExceptionally(sfException);
    }
  }

  @Override
  public void initiateFlush() {
    FFIChannel.initiateFlushFFI(channelPtr);
  }

  @Override
  public boolean isClosed() {
    return FFIChannel.isChannelClosedFFI(channelPtr);
  }

  @Override
  public String getChannelName() {
    return FFIChannel.getChannelNameFFI(channelPtr);
  }

  @Override
  public String getDBName() {
    return FFIChannel.getDBNameFFI(channelPtr);
  }

  @Override
  public String getSchemaName() {
    return FFIChannel.getSchemaNameFFI(channelPtr);
  }

  @Override
  public String getPipeName() {
    return FFIChannel.getPipeNameFFI(channelPtr);
  }

  @Override
  public String getFullyQualifiedPipeName() {
    return FFIChannel.getFullyQualifiedPipeNameFFI(channelPtr);
  }

  @Override
  public String getFullyQualifiedChannelName() {
    return FFIChannel.getFullyQualifiedChannelNameFFI(channelPtr);
  }

  /**
   * For a Collection the size comes from size() without iterating; for any other Iterable every
   * element is counted by a full traversal.
   */
  private static int getIterableSize(Iterable<?> iterable) {
    if (iterable instanceof Collection) {
      return ((Collection<?>) iterable).size();
    }
    int count = 0;
    for (Object item : iterable) {
      count++;
    }
    return count;
  }
}
