/*
 * Builds a client on DB.SCHEMA.PIPE, opens the channel named by the first argument, and appends
 * each later argument as a one-column row whose offset token is that argument's index. It then
 * blocks until the committed token equals the last index, prints the channel's status, its
 * committed token and the client's token map for that channel, and closes the channel before the
 * client.
 */
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestChannel;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestClient;
import com.evrerel.ingest.streaming.SnowflakeStreamingIngestClientFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Appends each argument after the channel name as one row, and waits for the last to commit. */
public class IngestExample {
  public static void main(String[] args) throws Exception {
    // A channel name and at least one row are required; exit code 2 marks a usage error.
    if (args.length < 2) {
      System.err.println("usage: IngestExample CHANNEL ROW [ROW...]");
      System.exit(2);
    }
    SnowflakeStreamingIngestClient client =
        SnowflakeStreamingIngestClientFactory.builder("example_client", "DB", "SCHEMA", "PIPE")
            .build();
    SnowflakeStreamingIngestChannel channel = client.openChannel(args[0]).getChannel();
    for (int i = 1; i < args.length; i++) {
      Map<String, Object> row = Collections.singletonMap("value", args[i]);
      channel.appendRow(row, String.valueOf(i));
    }
    // The last token is the last index: for arguments ch a b the rows carry 1 and 2, so this is
    // "2".
    String last = String.valueOf(args.length - 1);
    // get() blocks; if the token is not committed within ten seconds, the future fails, get
    // throws, and main ends without closing.
    channel.waitForCommit(last::equals, Duration.ofSeconds(10)).get();
    System.out.println("status: " + channel.getChannelStatus().getStatusCode());
    System.out.println("committed offset token: " + channel.getLatestCommittedOffsetToken());
    System.out.println(
        "client offset tokens: "
            + client.getLatestCommittedOffsetTokens(Collections.singletonList(args[0])));
    channel.close();
    client.close();
  }
}
