package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;
import com.evrerel.shaded.jsr305.Nonnull;
import com.evrerel.shaded.jsr305.Nullable;

import org.slf4j.Logger;

/**
 * Java side of the per-channel native calls. Each wrapper passes the raw address from the
 * RustPointer to a native method and hands the returned string to FFIUtil.getFFIResult, along with
 * an operation label.
 */
class FFIChannel {
  private static final Logger logger = Utils.getLogger(FFIChannel.class);

  // Constants for FFI operation names
  private static final String CLOSE_CHANNEL = "closeChannel";
  private static final String IS_CHANNEL_CLOSED = "isChannelClosed";
  private static final String GET_CHANNEL_STATUS = "getChannelStatus";
  private static final String INSERT_ROWS = "insertRows";
  private static final String GET_CHANNEL_NAME = "getChannelName";
  private static final String GET_DB_NAME = "getDBName";
  private static final String GET_SCHEMA_NAME = "getSchemaName";
  private static final String GET_PIPE_NAME = "getPipeName";
  private static final String GET_FULLY_QUALIFIED_PIPE_NAME = "getFullyQualifiedPipeName";
  private static final String GET_FULLY_QUALIFIED_CHANNEL_NAME = "getFullyQualifiedChannelName";
  private static final String WAIT_FOR_FLUSH = "waitForFlush";
  private static final String INITIATE_FLUSH = "initiateFlush";

  /** Insert rows into the channel */
  static void appendRowsFFI(
      @Nonnull RustPointer channelPtr,
      @Nonnull byte[] rows,
      @Nullable String startOffsetToken,
      @Nullable String endOffsetToken,
      int numOfRows,
      int numOfBytes) {
    // numOfRows is an int here but is widened to long for the native signature, while numOfBytes
    // stays an int.
    String result =
        appendRows(
            channelPtr.getPointer(),
            rows,
            startOffsetToken,
            endOffsetToken,
            numOfRows,
            numOfBytes);

    // The Void payload is discarded; the call is kept so the native reply is still passed through
    // getFFIResult.
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INSERT_ROWS);
  }

  /**
   * Native declarations must keep their name, parameter types and order in step with the native
   * library's exported symbols. A mismatch surfaces as UnsatisfiedLinkError on the first call, not
   * at compile time.
   */
  private static native String appendRows(
      long channelPtr,
      byte[] rows,
      String startOffsetToken,
      String endOffsetToken,
      long numOfRows,
      int numOfBytes);

  /** Close the channel */
  static void closeChannelFFI(
      RustPointer channelPtr, boolean waitForFlush, int timeoutInSeconds) {
    // The timeout is in whole seconds; callers in this package pass 0 when no duration was given.
    String result = closeChannel(channelPtr.getPointer(), waitForFlush, timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, CLOSE_CHANNEL);
  }

  private static native String closeChannel(
      long channelPtr, boolean waitForFlush, int timeoutInSeconds);

  /** Check if the channel is closed */
  static boolean isChannelClosedFFI(RustPointer channelPtr) {
    String result = isChannelClosed(channelPtr.getPointer());
    // The Boolean payload is unboxed on return, so a null payload would raise NullPointerException
    // here.
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Boolean>>() {}, IS_CHANNEL_CLOSED);
  }

  private static native String isChannelClosed(long channelPtr);

  /** Wait for the channel to flush */
  static void waitForFlushFFI(RustPointer channelPtr, int timeoutInSeconds) {
    String result = waitForFlush(channelPtr.getPointer(), timeoutInSeconds);
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, WAIT_FOR_FLUSH);
  }

  private static native String waitForFlush(long channelPtr, int timeoutInSeconds);

  /** Get the status of the channel */
  static CoreChannelStatus getChannelStatusFFI(RustPointer channelPtr) {
    String result = getChannelStatus(channelPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<CoreChannelStatus>>() {}, GET_CHANNEL_STATUS);
  }

  private static native String getChannelStatus(long channelPtr);

  /**
   * Get the channel name of the channel
   * @return The channel name of the channel
   */
  static String getChannelNameFFI(RustPointer channelPtr) {
    String result = getChannelName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<String>>() {}, GET_CHANNEL_NAME);
  }

  private static native String getChannelName(long channelPtr);

  /**
   * Get the database name of the channel
   * @return The database name of the channel
   */
  static String getDBNameFFI(RustPointer channelPtr) {
    String result = getDBName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_DB_NAME);
  }

  private static native String getDBName(long channelPtr);

  /**
   * Get the schema name of the channel
   * @return The schema name of the channel
   */
  static String getSchemaNameFFI(RustPointer channelPtr) {
    String result = getSchemaName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(
        result, new TypeReference<FFIResult<String>>() {}, GET_SCHEMA_NAME);
  }

  private static native String getSchemaName(long channelPtr);

  /**
   * Get the pipe name of the channel
   * @return The pipe name of the channel
   */
  static String getPipeNameFFI(RustPointer channelPtr) {
    String result = getPipeName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_PIPE_NAME);
  }

  private static native String getPipeName(long channelPtr);

  /**
   * Get the fully qualified pipe name of the channel 
   * @return The fully qualified pipe name of the channel
   */
  static String getFullyQualifiedPipeNameFFI(RustPointer channelPtr) {
    String result = getFullyQualifiedPipeName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_FULLY_QUALIFIED_PIPE_NAME);
  }

  private static native String getFullyQualifiedPipeName(long channelPtr);

  /**
   * Get the fully qualified channel name of the channel
   * @return The fully qualified channel name of the channel
   */
  static String getFullyQualifiedChannelNameFFI(RustPointer channelPtr) {
    String result = getFullyQualifiedChannelName(channelPtr.getPointer());
    return FFIUtil.getFFIResult(result, new TypeReference<FFIResult<String>>() {}, GET_FULLY_QUALIFIED_CHANNEL_NAME);
  }

  private static native String getFullyQualifiedChannelName(long channelPtr);

  /**
   * Initiate a flush of the channel
   */
  static void initiateFlushFFI(RustPointer channelPtr) {
    // Unlike waitForFlushFFI this takes no timeout and returns without waiting.
    String result = initiateFlush(channelPtr.getPointer());
    FFIUtil.getFFIResult(result, new TypeReference<FFIResult<Void>>() {}, INITIATE_FLUSH);
  }

  private static native String initiateFlush(long channelPtr);
}
