/*
 * Robolectric tests for the activity's player, its audio renderers, the time bar and the licence
 * client. Each test gets a fresh controller for a VIEW intent on a local WAV URI, plus a local
 * HTTP server on the port of NativeLicence.ORIGIN. The server records each request's query and
 * body and always answers with an inactive licence and LINK, using the status held in code. Tests
 * that need an identity set the Android ID first, and the server is stopped after each test.
 */
package co.evrevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import androidx.media3.common.*;
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer;
import androidx.media3.exoplayer.*;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static final Uri MEDIA = Uri.parse("file:///sdcard/clip.wav");
  static final String LINK = "http://127.0.0.1/activate/1", TV = "5e1f7a09c3d2b486";
  /**
   * Only builds the controller; onCreate runs when a test calls setup, so a test can set the
   * Android ID before the activity starts its licence thread.
   */
  ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, MEDIA));
  MainActivity app = start.get();
  /**
   * A Vector, because the server's handler thread appends while the test thread reads.
   */
  List<String> requests = new Vector<>();
  /**
   * Status sent with every response; a test changes it to make later requests fail.
   */
  int code = 200;
  HttpServer service;

  @Before
  public void startService() throws IOException {
    service = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(NativeLicence.ORIGIN).getPort()), 0);
    service.createContext("/", exchange -> {
      // Records entries such as "path=register {...}", which registersTheKeptIdentityThenAsks
      // compares in order.
      requests.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes()));
      byte[] answer = ("{\"active\":false,\"url\":\"" + LINK + "\"}").getBytes();
      exchange.sendResponseHeaders(code, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    service.start();
  }

  @After
  public void stopService() { service.stop(0); }

  void androidId(String id) { Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id); }

  /**
   * Starts the activity and returns its audio renderers in the player's order; the tests expect
   * the first to come from PixelAudioRenderersFactory and the second to be FFmpeg's.
   */
  List<Renderer> startAudioRenderers() {
    start.setup();
    List<Renderer> audio = new ArrayList<>();
    for (int i = 0; i < app.player.getRendererCount(); i++) {
      if (app.player.getRendererType(i) == C.TRACK_TYPE_AUDIO) audio.add(app.player.getRenderer(i));
    }
    return audio;
  }

  @Test
  public void playsTheGivenMediaThroughTheAppsRenderers() {
    List<Renderer> audio = startAudioRenderers();
    assertEquals(MEDIA, app.player.getCurrentMediaItem().localConfiguration.uri);
    // The renderer's class is nested in PixelAudioRenderersFactory, so its enclosing class
    // identifies the factory.
    assertEquals(PixelAudioRenderersFactory.class, audio.get(0).getClass().getEnclosingClass());
    assertTrue(audio.get(1) instanceof FfmpegAudioRenderer);
  }

  @Test
  public void dolbyThatTheSinkRefusesIsLeftToFfmpeg() throws Exception {
    Renderer mediaCodec = startAudioRenderers().get(0);
    // AC3 is reported as an unsupported subtype even with a matching codec registered, while AAC
    // is handled.
    assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, supportWithDecoder(mediaCodec, MimeTypes.AUDIO_AC3));
    assertEquals(C.FORMAT_HANDLED, supportWithDecoder(mediaCodec, MimeTypes.AUDIO_AAC));
    assertFalse(PixelAudioRenderersFactory.isDolby(null));
  }

  /**
   * Registers a Robolectric codec for the MIME type at 48000 Hz stereo, then returns only the
   * format-support part of the renderer's capability flags for a format of that type.
   */
  static int supportWithDecoder(Renderer renderer, String mime) throws Exception {
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setCapabilities(MediaCodecInfoBuilder
        .CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(mime, 48000, 2)).build()).build());
    return RendererCapabilities.getFormatSupport(
        renderer.getCapabilities().supportsFormat(new Format.Builder().setSampleMimeType(mime).build()));
  }

  @Test
  public void controlsHaveTheTimeBarHighlightedWhileFocused() {
    PixelTimeBar bar = start.setup().get().findViewById(androidx.media3.ui.R.id.exo_progress);
    // Gaining focus gives the background a fill colour; losing it sets colour 0.
    bar.onFocusChanged(true, 0, null);
    assertEquals(0x247FE8C8, ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
    bar.onFocusChanged(false, 0, null);
    assertEquals(0, ((GradientDrawable) bar.getBackground()).getColor().getDefaultColor());
  }

  @Test
  public void registersTheKeptIdentityThenAsks() throws Exception {
    androidId(TV);
    assertEquals(LINK, new NativeLicence(app).handle("qr").getString("url"));
    JSONObject identity = new NativeLicence(app).identity();
    // The first use registers the identity and then sends the qr request, both with the identity
    // as body.
    assertEquals(List.of("path=register " + identity, "path=qr " + identity), requests);
    // The installationId is the lowercase hex SHA-256 of "co.evrevik.app:" followed by the Android
    // ID, zero-padded to 64 digits.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(("co.evrevik.app:" + TV).getBytes());
    assertEquals(String.format("%064x", new BigInteger(1, digest)), identity.getString("installationId"));
  }

  @Test
  public void licenceFailuresAreErrors() throws Exception {
    NativeLicence licence = new NativeLicence(app);
    // With no Android ID set, identity fails with IOException.
    assertThrows(IOException.class, () -> licence.identity());
    androidId(TV);
    assertThrows(IOException.class, () -> licence.handle("renew"));
    // The unknown "renew" action threw before anything was sent, not even a registration.
    assertTrue(requests.isEmpty());
    // From here on the server answers 403, which handle turns into an IOException with a fixed
    // message.
    code = 403;
    assertEquals("Licence service unavailable.", assertThrows(IOException.class, () -> licence.handle("status")).getMessage());
  }

  @Test
  public void theStartShowsTheActivationLink() throws Exception {
    androidId(TV);
    start.setup();
    // Polls up to 500 times, about 5 seconds, running queued main-looper tasks so the toast posted
    // from the background thread is shown.
    for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Status came back inactive, so the toast holds the qr link.
    assertEquals(LINK, ShadowToast.getTextOfLatestToast());
  }
}
