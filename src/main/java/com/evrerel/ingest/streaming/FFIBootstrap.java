package com.evrerel.ingest.streaming;

import com.evrerel.shaded.jackson.core.type.TypeReference;

/** Loads the native core library and initialises it. */
class FFIBootstrap {
  /** Native library name, found through java.library.path */
  private static final String LIBRARY_NAME = "ingest_core";

  static void loadJNI() {
    System.loadLibrary(LIBRARY_NAME);
  }

  static void bootstrap() {
    FFIUtil.getFFIResult(initCore(), new TypeReference<FFIResult<Void>>() {}, "bootstrap");
  }

  private static native String initCore();
}
