/*
 * Plays the intent's URI through a player built with PixelAudioRenderersFactory, then checks the
 * licence on a background thread and shows the outcome as a long toast on the UI thread.
 */
package co.evrevik.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/** Plays the media URI that it is given, and shows the licence's status or activation link. */
public class MainActivity extends Activity {
  ExoPlayer player;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    PlayerView view = new PlayerView(this);
    setContentView(view);
    player = new ExoPlayer.Builder(this, new PixelAudioRenderersFactory(this)).build();
    view.setPlayer(player);
    Uri uri = getIntent().getData();
    // Without a data URI nothing is set, yet prepare and play still run on an empty playlist.
    if (uri != null) player.setMediaItem(MediaItem.fromUri(uri));
    player.prepare();
    player.play();
    NativeLicence licence = new NativeLicence(this);
    new Thread(() -> {
      String shown;
      try {
        // The qr request is made only when status is not active; any exception's message becomes
        // the toast text instead.
        shown = licence.handle("status").optBoolean("active") ? "Licence active." : licence.handle("qr").getString("url");
      } catch (Exception e) {
        shown = e.getMessage();
      }
      // Copied into an effectively final variable so the UI-thread lambda can capture it.
      String text = shown;
      runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }).start();
  }

  @Override
  protected void onDestroy() {
    player.release();
    super.onDestroy();
  }
}
