/*
 * Runs the activity on a simulated landscape TV screen with native graphics, playing the media
 * named by the system property "media" until playback ends or about a minute passes. It then
 * prints the latest toast, the shown position and duration, and any player error, and saves a PNG
 * of the screen to target/screen.png.
 */
package co.evrevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import androidx.media3.common.Player;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;

/** The TV's part of a start: see README. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class Launch {
  @Test
  public void launch() throws Exception {
    // Uses AppTest's Android ID, so the licence identity is the same as in the tests.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, AppTest.TV);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("media")));
    MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // 3000 rounds of 20 ms real sleep plus 20 ms of looper time give about 60 seconds before
    // giving up.
    for (int i = 0; i < 3000 && app.player.getPlaybackState() != Player.STATE_ENDED; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
    View screen = app.getWindow().getDecorView();
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nposition: "
        + ((TextView) screen.findViewById(androidx.media3.ui.R.id.exo_position)).getText() + " of "
        + ((TextView) screen.findViewById(androidx.media3.ui.R.id.exo_duration)).getText()
        + "\nplayer error: " + app.player.getPlayerError());
    // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality value 100
    // has no effect.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
  }
}
