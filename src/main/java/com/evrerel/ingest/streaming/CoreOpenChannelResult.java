package com.evrerel.ingest.streaming;

/** The native core's answer to openChannel: the channel's address and status. */
class CoreOpenChannelResult {
  private long channelPtr;
  private CoreChannelStatus channelStatus;

  public RustPointer getChannelPtr() {
    return new RustPointer(channelPtr);
  }

  public CoreChannelStatus getChannelStatus() {
    return channelStatus;
  }
}
