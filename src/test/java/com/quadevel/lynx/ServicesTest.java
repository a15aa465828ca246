/*
 * Tests for the services the app uses besides the activity itself: signing in through another app,
 * crash reports to Sentry, mapping of level numbers, logging, and text helpers. setUp clears the
 * record of core calls, starts the activity and keeps its shadow. The sign-in tests use the shadow
 * to take each request that was started for a result and to feed a result back. The Sentry test
 * runs a local HTTP server and points Sentry at it, so that real envelopes can be searched for the
 * text that was sent.
 */
package com.quadevel.lynx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quadevel.lynx.stubs.CoreStandIn;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
  /**
   * Shadow of the activity started in setUp. It gives access to started-for-result intents and
   * delivers answers through receiveResult.
   */
  ShadowActivity activity;

  @Before
  public void setUp()
  {
    CoreStandIn.calls.clear();
    activity = shadowOf(LynxActivityTest.launch());
  }

  Intent signInRequest(String packageName)
  {
    // The next request must target the DataActivity class in packageName with request code 1025.
    // The intent is returned so that a result can be sent back for it.
    ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    assertEquals(packageName, request.intent.getComponent().getPackageName());
    assertEquals("com.sedao.sedaolive.login.DataActivity", request.intent.getComponent().getClassName());
    assertEquals(1025, request.requestCode);
    return request.intent;
  }

  @Test
  public void signInThroughTheMessengerAppGrantsItsKey()
  {
    // Argument 1 sends the beta host. A RESULT_OK answer with a key extra reaches the core as
    // authenticationGranted with that key, and log calls are left out of the comparison.
    CleverLiveAuthentication.authenticate(1);
    Intent request = signInRequest("com.sedao.sedaolive.messenger");
    assertEquals("api-beta.service.example", request.getStringExtra("host"));
    activity.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("key", "token-from-app"));
    assertEquals(List.of("authenticationGranted(token-from-app)"), coreCallsBut("log("));
  }

  @Test
  public void signInFallsBackToTheLauncherAppThenFails()
  {
    // With argument 0 the request carries the other host. A cancelled answer from the messenger
    // app leads to a second request to the login app, and an OK answer without a key gives
    // authenticationFailed.
    CleverLiveAuthentication.authenticate(0);
    Intent request = signInRequest("com.sedao.sedaolive.messenger");
    assertEquals("api.service.example", request.getStringExtra("host"));
    activity.receiveResult(request, Activity.RESULT_CANCELED, null);
    request = signInRequest("com.sedao.sedaolive.login");
    activity.receiveResult(request, Activity.RESULT_OK, new Intent());
    assertEquals(List.of("authenticationFailed()"), coreCallsBut("log("));
  }

  @Test
  public void crashReportsReachTheSentryServer() throws Exception
  {
    BlockingQueue<String> envelopes = new LinkedBlockingQueue<>();
    // Port 0 lets the system choose a free port, which is read back through getAddress to build
    // the DSN.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      InputStream body = exchange.getRequestBody();
      // Sentry may send gzip-compressed bodies, so the body is decoded when the header says so,
      // before it is queued as text.
      if("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
        body = new GZIPInputStream(body);
      envelopes.add(new String(body.readAllBytes()));
      // -1 sends a 200 response with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try
    {
      LynxSentryInterface.initialize("http://key@127.0.0.1:" + server.getAddress().getPort() + "/1", "8.3.11.0", "test");
      LynxSentryInterface.sendMessage("core message", 2);
      // Level 2 becomes Sentry's warning level, as levelsMapToSentryLevels also checks.
      assertTrue(nextEnvelopeWith(envelopes, "core message").contains("\"level\":\"warning\""));
      LynxSentryInterface.sendExceptionStack("core crashed", "at main.cpp:12");
      assertNotNull(nextEnvelopeWith(envelopes, "core crashed: at main.cpp:12"));
      // With an empty message, the event holds the stack without the ": " that joins a message to
      // a stack.
      LynxSentryInterface.sendExceptionStack("", "only a stack");
      assertFalse(nextEnvelopeWith(envelopes, "only a stack").contains(": only a stack"));
    }
    finally
    {
      // Closing Sentry stops it from sending to the server that is stopped next.
      Sentry.close();
      server.stop(0);
    }
  }

  static String nextEnvelopeWith(BlockingQueue<String> envelopes, String text) throws InterruptedException
  {
    // Each poll waits up to 10 seconds. Envelopes without the text are skipped, and a timeout
    // returns null, which ends the loop and fails the test.
    for(String envelope; (envelope = envelopes.poll(10, TimeUnit.SECONDS)) != null; )
      if(envelope.contains(text))
        return envelope;
    fail("no envelope with " + text);
    return null;
  }

  @Test
  public void levelsMapToSentryLevels()
  {
    // 0 to 4 map in order from DEBUG to FATAL, and a number out of that range, such as 7, maps to
    // ERROR.
    assertEquals(List.of(SentryLevel.DEBUG, SentryLevel.INFO, SentryLevel.WARNING, SentryLevel.ERROR, SentryLevel.FATAL, SentryLevel.ERROR),
        List.of(LynxSentryInterface.toSentryLevel(0), LynxSentryInterface.toSentryLevel(1), LynxSentryInterface.toSentryLevel(2),
            LynxSentryInterface.toSentryLevel(3), LynxSentryInterface.toSentryLevel(4), LynxSentryInterface.toSentryLevel(7)));
  }

  @Test
  public void logLinesReachAndroidAndTheCore()
  {
    CoreStandIn.calls.clear();
    ShadowLog.clear();
    // A missing level or group reaches the core as an empty string. The Android tag is LYNX, or
    // LYNX followed by a space and the group when one is given.
    LynxLogger.log("plain");
    LynxLogger.log("storage", "grouped");
    LynxLogger.log("warning", "storage", "levelled");
    assertEquals(List.of("log(, , plain)", "log(, storage, grouped)", "log(warning, storage, levelled)"), CoreStandIn.calls);
    assertEquals("plain", ShadowLog.getLogsForTag("LYNX").get(0).msg);
    assertEquals(List.of("grouped", "levelled"), ShadowLog.getLogsForTag("LYNX storage").stream().map(log -> log.msg).toList());
  }

  @Test
  public void textHelpersGiveReadableText()
  {
    Bundle inner = new Bundle();
    inner.putString("name", "a.txt");
    Bundle bundle = new Bundle();
    bundle.putIntArray("sizes", new int[] { 1, 2 });
    bundle.putBundle("inner", inner);
    // Nested bundles are written as Bundle[...] and int arrays element by element. A null bundle
    // gives "Bundle[null]", while a null intent or URI gives null.
    String text = LynxActivity.bundleToString(bundle);
    assertTrue(text, text.contains("sizes=[1, 2]") && text.contains("inner=Bundle[name=a.txt]"));
    assertEquals("Bundle[null]", LynxActivity.bundleToString(null));
    assertTrue(LynxActivity.intentToString(new Intent("x.ACTION").putExtras(bundle)).contains("sizes=[1, 2]"));
    assertNull(LynxActivity.intentToString(null));
    assertEquals("[a, b]", LynxActivity.arrayToString(new String[] { "a", "b" }));
    assertEquals("[]", LynxActivity.arrayToString(new String[0]));
    assertEquals("null", LynxActivity.arrayToString(null));
    assertEquals("file:///a.txt", LynxActivity.uriToString(Uri.parse("file:///a.txt")));
    assertNull(LynxActivity.uriToString(null));

    // 5000 bytes from a fixed seed must come out of copyStream unchanged.
    byte[] data = new byte[5000];
    new java.util.Random(1).nextBytes(data);
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    LynxActivity.copyStream(new ByteArrayInputStream(data), copy);
    assertArrayEquals(data, copy.toByteArray());
  }

  static List<String> coreCallsBut(String prefix)
  {
    // Drops calls that start with prefix, such as "log(", so that tests compare only the calls
    // they care about.
    return CoreStandIn.calls.stream().filter(call -> !call.startsWith(prefix)).toList();
  }
}
