/*
 * Wraps a client handle created by FFIClient.newClientFFI and forwards every client operation to
 * FFIClient calls on that handle. The constructor builds a string-to-string property map in
 * layers: a Windows default first, then the given properties, then the overrides, with later
 * entries winning. Each opened channel receives the client's executor, so channel work and the
 * client's asynchronous close and flush waits share the same threads. close and waitForFlush run
 * the blocking FFIClient call on that executor and report the outcome through a separately created
 * future.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

class SnowflakeStreamingIngestClientInternal implements SnowflakeStreamingIngestClient {

  private static final Logger log =
      Utils.getLogger(SnowflakeStreamingIngestClientInternal.class);
  /**
   * Handle passed to every FFIClient call; closed state and names are read through it rather than
   * stored in Java fields.
   */
  private final RustPointer clientPtr;
  private final ExecutorService executorService;

  /**
   * True only when the constructor created the pool, so close shuts down its own threads and
   * leaves a caller-supplied executor running.
   */
  private final boolean ownsExecutor;

  /**
   * Constructor
   *
   * @param clientName parent client name
   * @param dbName database used
   * @param schemaName schema used
   * @param pipeName pipe used
   * @param properties properties map
   * @param parameterOverrides parameter overrides applied after the properties
   * @param userProvidedExecutor executor service for ingest to use. Null if the client does not
   *     supply its own executor.
   */
  SnowflakeStreamingIngestClientInternal(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      Properties properties,
      Map<String, Object> parameterOverrides,
      ExecutorService userProvidedExecutor) {
    // parse into pairs of string and string encoding
    Map<String, String> propertiesMap = new HashMap<>();
    // The empty default keeps toLowerCase from failing when the property is absent.
    String osName = System.getProperty("os.name", "");
    // For windows set mem_throttle_by_process as false by default.
    if (osName.toLowerCase().contains("windows")) {
      // Put before the other layers so a mem_throttle_by_process entry in properties or overrides
      // replaces this default.
      propertiesMap.put("mem_throttle_by_process", "false");
    }
    if (properties != null) {
      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
        // Keys and values are stringified because the map handed to FFIClient is string-to-string.
        propertiesMap.put(entry.getKey().toString(), entry.getValue().toString());
      }
    }
    if (parameterOverrides != null) {
      for (Map.Entry<String, Object> entry : parameterOverrides.entrySet()) {
        // Applied after properties, so the same key in both ends with the override value, e.g.
        // properties x=1 and overrides x=2 give "2"; a null override value throws
        // NullPointerException here.
        propertiesMap.put(entry.getKey(), entry.getValue().toString());
      }
    }

    this.clientPtr =
        FFIClient.newClientFFI(clientName, dbName, schemaName, pipeName, null, propertiesMap);
    if (userProvidedExecutor != null) {
      this.executorService = userProvidedExecutor;
      this.ownsExecutor = false;
    } else {
      // Both threads share one name; as daemon threads they do not keep the JVM alive.
      this.executorService =
          Executors.newFixedThreadPool(
              2,
              r -> {
                Thread t = new Thread(r, "SnowflakeIngestClient-Executor");
                t.setDaemon(true); // Mark as daemon thread
                return t;
              });
      this.ownsExecutor = true;
    }
  }

  protected ExecutorService getExecutorService() {
    return executorService;
  }

  @Override
  public OpenChannelResult openChannel(@Nonnull String channelName) {
    return this.openChannel(channelName, null);
  }

  @Override
  public OpenChannelResult openChannel(@Nonnull String channelName, @Nullable String offsetToken) {
    CoreOpenChannelResult openChannelRes =
        FFIClient.openChannelFFI(clientPtr, channelName, offsetToken);

    RustPointer channelPtr = openChannelRes.getChannelPtr();
    SnowflakeStreamingIngestChannel channel =
        new SnowflakeStreamingIngestChannelInternal(channelPtr, this.getExecutorService());
    return new OpenChannelResult(
        channel, openChannelRes.getChannelStatus().toChannelStatus());
  }

  @Override
  public void initiateFlush() {
    FFIClient.initiateFlushFFI(clientPtr);
  }

  @Override
  public void close() {
    try {
      // Blocks with no timeout on the future itself; 60 seconds is only the value passed to the
      // close call, and failures surface as a FATAL SFException.
      close(true, Duration.ofSeconds(60L)).get();
    } catch (InterruptedException | ExecutionException e) {
      throw new SFException(ErrorCode.FATAL, "Unexpected error while closing client", e);
    }
  }

  @Override
  public CompletableFuture<Void> close(boolean waitForFlush, @Nonnull Duration timeoutDuration) {
    // The sub-second part is dropped, e.g. 1.5 s becomes 1.
    int timeoutInSeconds = (int) timeoutDuration.getSeconds();

    CompletableFuture<Void> flushFuture = new CompletableFuture<>();
    // An already closed client gets an immediately completed future and no task is scheduled.
    if (FFIClient.isClientClosedFFI(clientPtr)) {
      flushFuture.complete(null);
      return flushFuture;
    }

    CompletableFuture.supplyAsync(
        () -> {
          try {
            // Shutdown comes after this call returns; shutdown lets running tasks finish, so this
            // task can shut down the pool it runs on.
            FFIClient.closeClientFFI(clientPtr, waitForFlush, timeoutInSeconds);

            // After calling closeClient, start shutting down threads
            if (ownsExecutor && executorService != null && !executorService.isShutdown()) {
              try {
                executorService.shutdown();
              } catch (Exception e) {
                log.error(
                    "Error shutting down executor for client={}, error_message={}",
                    this.getClientName(),
                    e.getMessage());
              }
            }
            flushFuture.complete(null);
          } catch (SFException e) {
            // if we tried to close an already closed client, consider it a success
            if (e.getErrorCodeName().equals(ErrorCode.CLOSED_CLIENT_ERROR.getErrorCodeName())) {
              flushFuture.complete(null);
              return null;
            }
            flushFuture.completeExceptionally(e);
          } catch (Exception e) {
            SFException exception =
                new SFException(ErrorCode.FATAL, "Unexpected error while waiting for flush", e);
            flushFuture.completeExceptionally(exception);
          }
          return null;
        },
        executorService);
    return flushFuture;
  }

  @Override
  public void dropChannel(String channelName) {
    FFIClient.dropChannelByNameFFI(clientPtr, channelName);
  }

  @Override
  public Map<String, String> getLatestCommittedOffsetTokens(List<String> channelNames) {
    ChannelStatusBatch channelStatusBatch = getChannelStatus(channelNames);
    // Collected into a HashMap by hand, so a null offset token stays as a null value rather than
    // failing as it would with Collectors.toMap.
    return channelStatusBatch.getChannelStatusBatch().entrySet().stream()
        .collect(
            HashMap::new,
            (map, entry) -> map.put(entry.getKey(), entry.getValue().getLatestCommittedOffsetToken()),
            HashMap::putAll);
  }

  @Override
  public ChannelStatusBatch getChannelStatus(List<String> channelNames) {
    return FFIClient.getChannelStatusBatchFFI(clientPtr, channelNames).toChannelStatusBatch();
  }

  @Override
  public boolean isClosed() {
    return FFIClient.isClientClosedFFI(clientPtr);
  }

  @Override
  public String getClientName() {
    return FFIClient.getClientNameFFI(clientPtr);
  }

  @Override
  public String getDBName() {
    return FFIClient.getDBNameFFI(clientPtr);
  }

  @Override
  public String getSchemaName() {
    return FFIClient.getSchemaNameFFI(clientPtr);
  }

  @Override
  public String getPipeName() {
    return FFIClient.getPipeNameFFI(clientPtr);
  }

  @Override
  public CompletableFuture<Void> waitForFlush(Duration timeoutDuration) {
    // A null timeout is accepted and passed on as 0.
    if (timeoutDuration != null && timeoutDuration.isNegative())
      throw new IllegalArgumentException("Timeout duration cannot be negative");
    if (isClosed()) {
      throw new SFException(ErrorCode.CLOSED_CLIENT_ERROR, "Client closed for waitForFlush");
    }

    // For example, 90 seconds gives 90; fractions of a second are dropped.
    int timeoutInSeconds = timeoutDuration == null ? 0 : (int) timeoutDuration.getSeconds();

    CompletableFuture<Void> flushFuture = new CompletableFuture<>();
    CompletableFuture.supplyAsync(
        () -> {
          try {
            FFIClient.waitForFlushFFI(clientPtr, timeoutInSeconds);
            flushFuture.complete(null);
          } catch (SFException e) {
            // This error name is turned into a TimeoutException so callers can tell a timeout
            // apart from other failures.
            if (e.getErrorCodeName().equals("ClientWaitForFlushTimeout")) {
              flushFuture.completeExceptionally(new TimeoutException(e.getMessage()));
            } else {
              flushFuture.completeExceptionally(e);
            }
          } catch (Exception e) {
            SFException exception =
                new SFException(ErrorCode.FATAL, "Unexpected error while waiting for flush", e);
            flushFuture.completeExceptionally(exception);
          }
          return null;
        },
        executorService);
    return flushFuture;
  }

}
