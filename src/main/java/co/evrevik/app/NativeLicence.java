/*
 * Builds a persistent device identity and sends it to a licence service. identity() returns the
 * saved identity or creates and stores one. call() posts JSON and parses a size-capped reply.
 * handle() posts the identity to "register" before each status or qr request.
 */
package co.evrevik.app;

import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/** Native app identity and licence status/activation requests. */
final class NativeLicence {
  static final String ORIGIN = System.getProperty("licence.origin", "https://licence-host.example");
  final MainActivity app;
  NativeLicence(MainActivity app) { this.app = app; }

  synchronized JSONObject identity() throws Exception {
    LoginStore store = new LoginStore(app, "software-licence");
    JSONObject existing = store.load(); if (existing != null) return existing; // stable after first session
    String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (androidId == null || androidId.isEmpty()) throw new IOException("TV identifier unavailable.");
    // 32 random bytes in URL-safe Base64 without padding give a 43-character token.
    SecureRandom random = new SecureRandom(); byte[] secret = new byte[32]; random.nextBytes(secret); String token = Base64.encodeToString(secret, Base64.NO_WRAP|Base64.NO_PADDING|Base64.URL_SAFE);
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    // digest() resets the digest, so reusing it is fine; this 64-hex-character fingerprint depends
    // only on package name and Android ID, so it is the same for that app on that device.
    StringBuilder fingerprint = new StringBuilder(); for (byte x : d.digest((app.getPackageName()+":"+androidId).getBytes(StandardCharsets.UTF_8))) fingerprint.append(String.format("%02x", x));
    // The id is a hash of the random token, so it changes whenever a new identity is created,
    // unlike the fingerprint.
    StringBuilder id = new StringBuilder(); for (byte x : d.digest(token.getBytes(StandardCharsets.UTF_8))) id.append(String.format("%02x", x));
    JSONObject identity = new JSONObject().put("id", id.toString()).put("installationId", fingerprint.toString()).put("token", token); store.save(identity); return identity;
  }

  JSONObject call(String action, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + "/api/licence?path=" + action).openConnection();
    // Redirects are not followed, so a 3xx reply fails the 200 check below.
    c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
    try {
      try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      if (c.getResponseCode() != 200) throw new IOException("Licence service unavailable.");
      // Response body is capped at 64 KiB.
      try (InputStream raw = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; int n; while ((n = raw.read(b)) != -1) { if (out.size() + n > 65536) throw new IOException(); out.write(b, 0, n); } return new JSONObject(out.toString("UTF-8")); }
    } finally { c.disconnect(); }
  }

  JSONObject handle(String action) throws Exception {
    // Other actions fail before any identity or network work.
    if (!action.equals("status") && !action.equals("qr")) throw new IOException();
    // The register reply is ignored, but a non-200 register aborts before the action call; both
    // requests send the full identity, token included.
    JSONObject identity = identity(); call("register", identity); return call(action, identity);
  }
}
