package co.evrevik.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;

/**
 * Time bar that shows the scrubber and a highlighted, outlined background while it has focus.
 */
public final class PixelTimeBar extends DefaultTimeBar {
  public PixelTimeBar(Context context, AttributeSet attributes) {
    super(context, attributes);
    // Use the custom focus background instead of the platform's default focus highlight.
    setDefaultFocusHighlightEnabled(false);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // A new drawable replaces the background on every focus change, so nothing from the previous
    // state remains.
    GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(4f * getResources().getDisplayMetrics().density);
    background.setColor(focused ? 0x247FE8C8 : Color.TRANSPARENT);
    if (focused) {
      // The stroke is one density-pixel, rounded and at least 1px, e.g. density 1.5 gives 2px.
      background.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)),
          0xFF7FE8C8);
    }
    setBackground(background);
    setPlayedColor(focused ? 0xFF7FE8C8 : Color.WHITE);
    setScrubberColor(focused ? 0xFF7FE8C8 : Color.WHITE);
    // The scrubber is shown on focus but not hidden here when focus is lost.
    if (focused) showScrubber();
  }
}
