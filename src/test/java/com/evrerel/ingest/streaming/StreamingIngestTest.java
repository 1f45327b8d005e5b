/*
 * Exercises each public operation of the client and its channels, then their failure paths, and
 * identifies errors by the code name each SFException carries. JUnit creates a new instance per
 * test, so each test has its own client from the field initializer, and closeClient closes it
 * afterwards. Helpers open a channel, unwrap the exception a failed future holds, and compare
 * error codes.
 */
package com.evrerel.ingest.streaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrerel.shaded.jackson.core.type.TypeReference;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each job of the library through the public API, on the native stand-in, then its error paths. */
class StreamingIngestTest {
  /**
   * Bound for waits expected to succeed; the test that expects a time-out passes 100 ms instead.
   */
  private static final Duration WAIT = Duration.ofSeconds(10);
  /**
   * The row is immutable, so reusing it across appends, and twice in one batch, cannot carry
   * changes between tests.
   */
  private static final Map<String, Object> ROW = Collections.singletonMap("id", 1);

  /**
   * These builder names are what readsChannelNames expects in the qualified names.
   */
  private final SnowflakeStreamingIngestClient client =
      SnowflakeStreamingIngestClientFactory.builder("client", "DB", "SCHEMA", "PIPE").build();

  @AfterEach
  void closeClient() {
    // This also runs after tests that closed the client themselves, so close must accept an
    // already closed client.
    client.close();
  }

  /**
   * Discards the status read at opening; tests that need it call openChannel directly.
   */
  private SnowflakeStreamingIngestChannel open(String name) {
    return client.openChannel(name).getChannel();
  }

  /** The exception a future failed with. */
  private static Throwable failure(CompletableFuture<Void> future) {
    // The ten-second limit keeps a hung future from stalling the suite; a TimeoutException from
    // get would fail assertThrows, which expects only ExecutionException, and getCause gives what
    // the future completed with.
    return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS))
        .getCause();
  }

  private static void assertCode(ErrorCode code, Throwable e) {
    // Compares name strings because SFException keeps only the name; assertInstanceOf also fails
    // the test when e is another throwable.
    assertEquals(
        code.getErrorCodeName(), assertInstanceOf(SFException.class, e).getErrorCodeName());
  }

  @Test
  void buildsClientAndReadsItsNames() {
    // A caller-supplied executor: the test checks that closing the client leaves it running, then
    // shuts it down itself.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Properties properties = new Properties();
    properties.setProperty("url", "localhost");
    SnowflakeStreamingIngestClient built =
        SnowflakeStreamingIngestClientFactory.builder("c1", "D", "S", "P")
            .setProperties(properties)
            .setParameterOverrides(Collections.singletonMap("max_rows", 10))
            .setExecutorService(executor)
            .build();
    assertEquals(
        Arrays.asList("c1", "D", "S", "P"),
        Arrays.asList(
            built.getClientName(), built.getDBName(), built.getSchemaName(), built.getPipeName()));
    built.close();
    assertFalse(executor.isShutdown(), "a caller's executor stays up");
    executor.shutdown();
  }

  @Test
  void opensChannelWithAndWithoutOffsetToken() {
    OpenChannelResult fresh = client.openChannel("ch");
    // A new channel starts valid, with no committed token.
    assertEquals("SUCCESS", fresh.getChannelStatus().getStatusCode());
    assertNull(fresh.getChannelStatus().getLatestCommittedOffsetToken());
    // A non-null token sets the committed token, and reopening without a token keeps it at 7.
    OpenChannelResult withToken = client.openChannel("ch", "7");
    assertEquals("7", withToken.getChannelStatus().getLatestCommittedOffsetToken());
    OpenChannelResult reopened = client.openChannel("ch");
    assertEquals("7", reopened.getChannelStatus().getLatestCommittedOffsetToken());
    assertEquals("ch", reopened.getChannel().getChannelName());
    // Reopening invalidated the first handle: asked now, it reports a status other than SUCCESS,
    // while fresh.getChannelStatus() still holds the status read at opening.
    assertNotEquals("SUCCESS", fresh.getChannel().getChannelStatus().getStatusCode());
  }

  @Test
  void appendsRowsAndCommitsTheLastEndToken() {
    SnowflakeStreamingIngestChannel channel = open("ch");
    channel.appendRow(ROW, "1");
    channel.appendRows(Arrays.asList(ROW, ROW), "2", "3");
    // The assertion right after initiateFlush expects the commit to be visible without waiting;
    // the committed token is 3, the batch's end token, not its start token 2.
    channel.initiateFlush();
    assertEquals("3", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void readsChannelStatusAndCommittedToken() {
    SnowflakeStreamingIngestChannel channel = client.openChannel("ch", "5").getChannel();
    assertEquals("SUCCESS", channel.getChannelStatus().getStatusCode());
    assertEquals("5", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void waitsForCommitWithoutFlush() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("ch");
    for (int i = 1; i <= 3; i++) {
      channel.appendRow(ROW, String.valueOf(i));
    }
    // Nothing asks for a flush; waitForCommit alone must see token 3, matched by equality.
    channel.waitForCommit("3"::equals, WAIT).get();
    assertEquals("3", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void flushesChannelAndClient() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("ch");
    channel.appendRow(ROW, "1");
    // Three ways to flush are checked in turn: a channel wait, a client-wide initiate checked with
    // no wait, and a client-wide wait, moving the token 1, 2, 3.
    channel.waitForFlush(WAIT).get();
    assertEquals("1", channel.getLatestCommittedOffsetToken());
    channel.appendRow(ROW, "2");
    client.initiateFlush();
    assertEquals("2", channel.getLatestCommittedOffsetToken());
    channel.appendRow(ROW, "3");
    client.waitForFlush(WAIT).get();
    assertEquals("3", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void readsStatusOfSeveralChannels() {
    client.openChannel("a", "1");
    client.openChannel("b", "2");
    // missing was never opened, yet both answers below hold an entry for it.
    List<String> names = Arrays.asList("a", "b", "missing");
    Map<String, ChannelStatus> batch = client.getChannelStatus(names).getChannelStatusBatch();
    assertEquals("SUCCESS", batch.get("a").getStatusCode());
    // An unknown channel gets a status other than SUCCESS rather than no entry; batch.get would
    // give null and throw otherwise.
    assertNotEquals("SUCCESS", batch.get("missing").getStatusCode());
    Map<String, String> tokens = client.getLatestCommittedOffsetTokens(names);
    // Size 3 shows that the unknown name is present with a null token, not left out.
    assertEquals(3, tokens.size());
    assertEquals("2", tokens.get("b"));
    assertNull(tokens.get("missing"));
  }

  @Test
  void dropsChannel() {
    SnowflakeStreamingIngestChannel channel = open("ch");
    client.dropChannel("ch");
    // A drop by name invalidates the handle already held, so appends throw INVALID_CHANNEL_ERROR,
    // not CLOSED_CHANNEL_ERROR.
    assertNotEquals("SUCCESS", channel.getChannelStatus().getStatusCode());
    SFException e = assertThrows(SFException.class, () -> channel.appendRow(ROW, "1"));
    assertCode(ErrorCode.INVALID_CHANNEL_ERROR, e);
  }

  @Test
  void closesChannel() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("ch");
    channel.appendRow(ROW, "1");
    // close() flushes first, so token 1 is committed and still readable from the closed handle.
    channel.close();
    assertTrue(channel.isClosed());
    assertEquals("1", channel.getLatestCommittedOffsetToken());
    SnowflakeStreamingIngestChannel unflushed = open("other");
    unflushed.appendRow(ROW, "1");
    // With waitForFlush false the row is never committed, so the token stays null.
    unflushed.close(false, WAIT);
    assertNull(unflushed.getLatestCommittedOffsetToken());
  }

  @Test
  void closesClientWithItsChannels() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("ch");
    channel.appendRow(ROW, "1");
    // Closing the client with flushing closes its open channels too and commits their rows.
    client.close(true, WAIT).get();
    assertTrue(client.isClosed());
    assertTrue(channel.isClosed());
    assertEquals("1", channel.getLatestCommittedOffsetToken());
  }

  @Test
  void readsChannelNames() {
    SnowflakeStreamingIngestChannel channel = open("ch");
    // The qualified names join database, schema, pipe and channel with dots.
    assertEquals(
        Arrays.asList("ch", "DB", "SCHEMA", "PIPE", "DB.SCHEMA.PIPE", "DB.SCHEMA.PIPE.ch"),
        Arrays.asList(
            channel.getChannelName(), channel.getDBName(), channel.getSchemaName(),
            channel.getPipeName(), channel.getFullyQualifiedPipeName(),
            channel.getFullyQualifiedChannelName()));
  }

  @Test
  void waitForCommitFailures() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("ch");
    // A negative time-out and a null checker are rejected by a throw at the call, not through the
    // future.
    assertCode(
        ErrorCode.INVALID_ARGUMENT,
        assertThrows(
            SFException.class, () -> channel.waitForCommit(t -> true, Duration.ofSeconds(-1))));
    assertCode(ErrorCode.INVALID_ARGUMENT,
        assertThrows(SFException.class, () -> channel.waitForCommit(null, WAIT)));
    // No token is committed yet, so the checker throws on null.
    assertCode(ErrorCode.TOKEN_CHECKER_ERROR, failure(channel.waitForCommit(String::isEmpty, WAIT)));
    // A checker that never matches fails the future after 100 ms with a plain TimeoutException,
    // not an SFException.
    assertInstanceOf(TimeoutException.class,
        failure(channel.waitForCommit("9"::equals, Duration.ofMillis(100))));
    // After a drop or a close, waitForCommit reports the error through its future, unlike
    // waitForFlush below, which throws at the call.
    client.dropChannel("ch");
    assertCode(ErrorCode.INVALID_CHANNEL_ERROR, failure(channel.waitForCommit("9"::equals, WAIT)));
    SnowflakeStreamingIngestChannel closed = open("closed");
    closed.close();
    assertCode(ErrorCode.CLOSED_CHANNEL_ERROR, failure(closed.waitForCommit("9"::equals, WAIT)));
  }

  @Test
  void closedChannelAndClientRefuseWork() throws Exception {
    SnowflakeStreamingIngestChannel channel = open("ch");
    channel.close();
    // A second close, with or without flushing, is accepted without an exception.
    channel.close(false, WAIT);
    assertCode(
        ErrorCode.CLOSED_CHANNEL_ERROR,
        assertThrows(SFException.class, () -> channel.waitForFlush(WAIT)));
    // Only the exception type is checked here, not its code.
    assertThrows(SFException.class, () -> channel.appendRows(Arrays.asList(ROW), "1", "1"));
    client.close();
    // The client also accepts a second close, and closeClient then closes it a third time.
    client.close(true, WAIT).get();
    assertCode(
        ErrorCode.CLOSED_CLIENT_ERROR,
        assertThrows(SFException.class, () -> client.waitForFlush(WAIT)));
  }

  @Test
  void readsNativeAnswers() {
    TypeReference<FFIResult<String>> type = new TypeReference<FFIResult<String>>() {};
    // A JSON object holding only result yields that value.
    assertEquals("x", FFIUtil.getFFIResult("{\"result\":\"x\"}", type, "op"));
    String error = "{\"errorCodeName\":\"Custom\",\"message\":\"m\"}";
    SFException e =
        assertThrows(SFException.class, () -> FFIUtil.getFFIResult(error, type, "op"));
    // An error code name passes through even when no ErrorCode has it, and the message names the
    // operation.
    assertEquals("Custom", e.getErrorCodeName());
    assertTrue(e.getMessage().contains("op"));
    // Unparsable text also becomes an SFException, with the FATAL code.
    assertThrows(SFException.class, () -> FFIUtil.getFFIResult("not json", type, "op"));
  }

  @Test
  void serializesRowsAsNewlineDelimitedJson() {
    // The cast reaches serializeRowsToBytes, which the public channel interface does not declare.
    SnowflakeStreamingIngestChannelInternal channel =
        (SnowflakeStreamingIngestChannelInternal) open("ch");
    byte[] bytes =
        channel.serializeRowsToBytes(Arrays.asList(ROW, Collections.singletonMap("s", "a\nb")));
    // Rows are joined by a newline with none after the last one, and a newline inside a value is
    // written escaped as backslash-n, so each row stays on one line.
    assertEquals("{\"id\":1}\n{\"s\":\"a\\nb\"}", new String(bytes, StandardCharsets.UTF_8));
    // A bare Object has no properties to write; the failure must surface as SFException with
    // SERIALIZATION_ERROR.
    Map<String, Object> unwritable = Collections.singletonMap("x", new Object());
    assertCode(
        ErrorCode.SERIALIZATION_ERROR,
        assertThrows(
            SFException.class, () -> channel.serializeRowsToBytes(Arrays.asList(unwritable))));
  }
}
