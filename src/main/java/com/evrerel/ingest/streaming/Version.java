package com.evrerel.ingest.streaming;

/** Current SDK version. */
public class Version {

  /**
   * Plain string including the leading v, not a parsed version.
   */
  public static final String VERSION = "v1.2.0";
}
