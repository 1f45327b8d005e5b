/*
 * Pairs the opened channel with the status read when it opened; that status is fixed here, so it
 * can differ from a later channel.getChannelStatus(), as after a reopen.
 */
package com.evrerel.ingest.streaming;

/** The channel that openChannel opened, and its status. */
public class OpenChannelResult {
  private final SnowflakeStreamingIngestChannel channel;
  private final ChannelStatus channelStatus;

  public OpenChannelResult(SnowflakeStreamingIngestChannel channel, ChannelStatus channelStatus) {
    this.channel = channel;
    this.channelStatus = channelStatus;
  }

  public SnowflakeStreamingIngestChannel getChannel() {
    return channel;
  }

  public ChannelStatus getChannelStatus() {
    return channelStatus;
  }
}
