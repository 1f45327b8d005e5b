/*
 * Exposes the native client operations to Java: each package-level wrapper unwraps a RustPointer
 * to its raw long address, calls a private native method that returns a String, and decodes that
 * String through FFIUtil.getFFIResult using a TypeReference for FFIResult of the expected type
 * plus an operation-name constant. The static initializer must finish, loading the JNI library and
 * then bootstrapping the core, before any of these native methods can run. A client pointer comes
 * from newClientFFI, and the other wrappers take it back to act on that same native client:
 * closing, flushing, opening or dropping channels, batch status, and name lookups.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nonnull;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** Contains native (JNI) methods. */
class FFIClient {
  /**
   * Shared by the static initializer and newClientFFI to log load, bootstrap and pointer failures.
   */
  private static final Logger logger = Utils.getLogger(FFIClient.class);

  // Constants for FFI operation names
  private static final String OPEN_CLIENT = "openClient";
  /**
   * Each of these names is passed as the last argument to FFIUtil.getFFIResult, labelling which
   * native call produced the result being decoded.
   */
  private static final String DROP_CHANNEL_BY_NAME = "dropChannelByName";
  private static final String OPEN_CHANNEL = "openChannel";
  private static final String GET_CHANNEL_STATUS_BATCH = "getChannelStatusBatch";
  private static final String GET_CLIENT_NAME = "getClientName";
  private static final String GET_DB_NAME = "getDBName";
  private static final String GET_SCHEMA_NAME = "getSchemaName";
  private static final String GET_PIPE_NAME = "getPipeName";
  private static final String INITIATE_FLUSH = "initiateFlush";
  private static final String WAIT_FOR_FLUSH = "waitForFlush";
  private static final String CLOSE_CLIENT = "closeClient";
  private static final String IS_CLIENT_CLOSED = "isClientClosed";

  static {
    // Loading happens first, so any failure here throws before bootstrap is attempted; a
    // RuntimeException thrown from a static initializer surfaces as ExceptionInInitializerError,
    // and the class cannot be used afterwards in this JVM.
    try {
      FFIBootstrap.loadJNI();
      logger.info("JNI library loaded successfully");
    } catch (Exception e) {
      logger.error(
          "Failed to load JNI library. This error typically indicates that the native library "
              + "could not be found or loaded from the JAR or environment.",
          e);
      throw new RuntimeException("Failed to load JNI library: " + e.getMessage(), e);
    }

    // Bootstrap runs only once loading has succeeded, so a failure here is reported separately
    // from a load failure.
    try {
      FFIBootstrap.bootstrap();
      logger.info("Rust core bootstrap completed successfully");
    } catch (Exception e) {
      logger.error(
          "Failed to bootstrap Rust core. The JNI library was loaded successfully, but "
              + "core initialization failed. This might be due to configuration issues or "
              + "environment setup problems.",
          e);
      throw new RuntimeException("Failed to bootstrap Rust core: " + e.getMessage(), e);
    }
  }

  /**
   * Create a new Snowpipe Streaming client in the Rust core and return a pointer to it.
   */
  static RustPointer newClientFFI(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties) {

    // The native side receives the properties map as a Java object, not as a decoded string.
    String result =
        newClient(clientName, dbName, schemaName, pipeName, profileJsonPath, properties);

    // The decoded result is a boxed Long, so it may be null as well as zero; both are treated as a
    // failed creation.
    Long clientPtr =
        FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Long>>() {}, OPEN_CLIENT);
    // For example, a decoded value of 0 or a missing value raises a RuntimeException instead of
    // wrapping an unusable address in a RustPointer.
    if (clientPtr == null || 0 == clientPtr) {
      String message = "Unable to create a Snowpipe Streaming Client, get null pointer from Rust";
      logger.error(message);
      throw new RuntimeException(message);
    }
    return new RustPointer(clientPtr);
  }

  private static native String newClient(
      String clientName,
      String dbName,
      String schemaName,
      String pipeName,
      String profileJsonPath,
      Map<String, String> properties);

  /**
   * Close the client.
   *
   * @param waitForChannelFlush If true, wait for all channels to flush.
   * @param timeoutInSeconds The timeout in seconds.
   */
  static void closeClientFFI(
      RustPointer client, boolean waitForChannelFlush, int timeoutInSeconds) {
    // The flag and the timeout go to the native side unchanged; this wrapper does not check them.
    String result = closeClient(client.getPointer(), waitForChannelFlush, timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, CLOSE_CLIENT);
  }

  private static native String closeClient(
      long clientPtr, boolean waitForChannelFlush, int timeoutInSeconds);

  /**
   * Starts a flush on the native client without waiting; pair it with waitForFlushFFI to block
   * until the flush completes or the timeout ends.
   */
  static void initiateFlushFFI(RustPointer client) {
    String result = initiateFlush(client.getPointer());
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INITIATE_FLUSH);
  }

  private static native String initiateFlush(long clientPtr);

  /**
   * Wait for flush.
   *
   * @param timeoutInSeconds The timeout in seconds.
   */
  static void waitForFlushFFI(RustPointer client, int timeoutInSeconds) {
    String result = waitForFlush(client.getPointer(), timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, WAIT_FOR_FLUSH);
  }

  private static native String waitForFlush(long clientPtr, int timeoutInSeconds);

  /**
   * Drop a channel.
   */
  static void dropChannelByNameFFI(RustPointer clientPtr, String channelName) {
    // The channel is identified only by name on this client; no channel pointer is needed.
    String result = dropChannelByName(clientPtr.getPointer(), channelName);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, DROP_CHANNEL_BY_NAME);
  }

  private static native String dropChannelByName(long clientPtr, String channelName);

  /**
   * Open a channel.
   */
  static CoreOpenChannelResult openChannelFFI(
      @Nonnull RustPointer clientPtr, String channelName, String offsetToken) {
    // The offset token is passed to the native open call as given; the decoded
    // CoreOpenChannelResult carries whatever the native side reports for the opened channel.
    String result = openChannel(clientPtr.getPointer(), channelName, offsetToken);
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<CoreOpenChannelResult>>() {}, OPEN_CHANNEL);
  }

  private static native String openChannel(
      long clientPtr, String channelName, String offsetToken);

  /**
   * Get the status of specified channels.
   */
  static CoreChannelStatusBatch getChannelStatusBatchFFI(
      RustPointer clientPtr, List<String> channelNames) {
    // The whole name list is handed to the native side in one call, and the statuses come back
    // together in a single CoreChannelStatusBatch.
    String result = getChannelStatusBatch(clientPtr.getPointer(), channelNames);
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<CoreChannelStatusBatch>>() {}, GET_CHANNEL_STATUS_BATCH);
  }

  private static native String getChannelStatusBatch(long clientPtr, List<String> channelNames);

  /**
   * Get the name of the client.
   */
  static String getClientNameFFI(RustPointer clientPtr) {
    String result = getClientName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<String>>() {}, GET_CLIENT_NAME);
  }

  private static native String getClientName(long clientPtr);

  /**
   * Check if the client is closed.
   */
  static boolean isClientClosedFFI(RustPointer clientPtr) {
    // The Boolean is decoded from the native result string rather than returned directly by the
    // native call.
    String result = isClientClosed(clientPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<Boolean>>() {}, IS_CLIENT_CLOSED);
  }

  private static native String isClientClosed(long clientPtr);

  /**
   * Get the name of the database.
   */
  static String getDBNameFFI(RustPointer clientPtr) {
    String result = getDBName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_DB_NAME);
  }

  private static native String getDBName(long clientPtr);

  /**
   * Get the name of the schema.
   */
  static String getSchemaNameFFI(RustPointer clientPtr) {
    String result = getSchemaName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<String>>() {}, GET_SCHEMA_NAME);
  }

  private static native String getSchemaName(long clientPtr);

  /**
   * Get the name of the pipe.
   */
  static String getPipeNameFFI(RustPointer clientPtr) {
    String result = getPipeName(clientPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_PIPE_NAME);
  }

  private static native String getPipeName(long clientPtr);
}
