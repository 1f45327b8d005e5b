package com.evrerel.ingest.streaming;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/** Factory class for client construction */
public class SnowflakeStreamingIngestClientFactory {

  /**
   * Configuration for the client is collected by Builder and passed, unvalidated, to
   * SnowflakeStreamingIngestClientInternal.
   */
  private static final Logger logger =
      Utils.getLogger(SnowflakeStreamingIngestClientFactory.class);

  /**
   * Get Builder for SnowflakeStreamingIngestClient object
   *
   * @param clientName the name of the client
   * @param dbName name of the database
   * @param schemaName name of the schema
   * @param pipeName name of the pipe
   * @return request builder
   */
  public static Builder builder(String clientName, String dbName, String schemaName, String pipeName) {
    return new Builder(clientName, dbName, schemaName, pipeName);
  }

  static {
    // The version is logged once when this class is initialized.
    logger.info("Running Snowflake Streaming Ingest SDK v2 version: {}", Version.VERSION);
  }

  /** Builder class to build parameters and get a new SnowflakeStreamingIngestClient */
  public static class Builder {
    private final String clientName;
    private final String dbName;
    private final String schemaName;
    private final String pipeName;
    /**
     * These three settings are optional; if their setters are not called they stay null and are
     * passed to the client as null.
     */
    private Properties prop;
    private Map<String, Object> parameterOverrides;
    private ExecutorService executorService;

    private Builder(String name, String dbName, String schemaName, String pipeName) {
      this.clientName = name;
      this.dbName = dbName;
      this.schemaName = schemaName;
      this.pipeName = pipeName;
    }

    /**
     * Set the properties map for client construction
     *
     * @param prop properties map
     * @return this builder
     */
    public Builder setProperties(Properties prop) {
      // Only the reference is stored, so changes made to prop before build() are seen by the new
      // client.
      this.prop = prop;
      return this;
    }

    /**
     * Set the parameter override map for client
     *
     * @param parameterOverrides parameter override
     * @return this builder
     */
    public Builder setParameterOverrides(Map<String, Object> parameterOverrides) {
      this.parameterOverrides = parameterOverrides;
      return this;
    }

    /**
     * Set the executor service for internal multi tasks
     *
     * @param executorService executor service
     * @return this builder
     */
    public Builder setExecutorService(ExecutorService executorService) {
      this.executorService = executorService;
      return this;
    }

    /**
     * Build a new SnowflakeStreamingIngestClient
     *
     * @return newly constructed client
     */
    public SnowflakeStreamingIngestClient build() {
      // Every build() creates a new client from the builder's current state, so one builder can
      // produce several clients.
      return new SnowflakeStreamingIngestClientInternal(
          clientName, dbName, schemaName, pipeName, prop, parameterOverrides, executorService);
    }
  }
}
