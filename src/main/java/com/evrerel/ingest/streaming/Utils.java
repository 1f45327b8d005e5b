/*
 * Builds one shared, lenient JSON mapper and exposes a newline-separated writer and a reader
 * derived from it, plus a logger lookup helper.
 */
package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.databind.DeserializationFeature;
import com.evrerel.shaded.jackson.databind.MapperFeature;
import com.evrerel.shaded.jackson.databind.ObjectMapper;
import com.evrerel.shaded.jackson.databind.ObjectReader;
import com.evrerel.shaded.jackson.databind.ObjectWriter;
import com.evrerel.shaded.jackson.databind.SerializationFeature;
import com.evrerel.shaded.jackson.databind.json.JsonMapper;
import com.evrerel.shaded.jackson.datatype.jsr310.JavaTimeModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Utils {

  /**
   * Unknown properties are ignored, property names match regardless of case, and java.time values
   * are written as strings instead of numeric timestamps.
   */
  private static final ObjectMapper OBJECT_MAPPER =
      JsonMapper.builder()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
        .configure(SerializationFeature.INDENT_OUTPUT, false)
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
          .build()
        .registerModule(new JavaTimeModule());

  /**
   * Root values written in sequence are separated by a newline, giving newline-delimited JSON.
   */
  public static final ObjectWriter NDJSON_OBJECT_WRITER =
      OBJECT_MAPPER.writer().withRootValueSeparator("\n");
  public static final ObjectReader OBJECT_READER = OBJECT_MAPPER.reader();

  public static Logger getLogger(Class<?> clazz) {
    return LoggerFactory.getLogger(clazz);
  }
}
