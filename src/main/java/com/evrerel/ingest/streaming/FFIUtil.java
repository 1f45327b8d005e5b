package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;

import java.io.IOException;

/** Reads the answers of native calls. */
class FFIUtil {

  /**
   * Returns the result of a native answer, or throws SFException with its error code name.
   *
   * @param operation names the call in error messages
   */
  static <T> T getFFIResult(String json, TypeReference<FFIResult<T>> type, String operation) {
    FFIResult<T> result;
    try {
      result = Utils.OBJECT_READER.forType(type).readValue(json);
    } catch (IOException e) {
      throw new SFException(ErrorCode.FATAL, "Unreadable answer to " + operation, e);
    }
    if (result.getErrorCodeName() != null) {
      throw new SFException(
          result.getErrorCodeName(), operation + " failed: " + result.getMessage(), null);
    }
    return result.getResult();
  }
}
