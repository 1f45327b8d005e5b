package com.evrerel.ingest.streaming;

/** Address of a client or channel in the native core. */
class RustPointer {
  private final long pointer;

  RustPointer(long pointer) {
    this.pointer = pointer;
  }

  long getPointer() {
    return pointer;
  }
}
