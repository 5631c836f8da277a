package com.pelsavia.caseoh;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Launches MainActivity under Robolectric as a device would, with window focus, and runs it one
 * 16 ms vsync at a time. MediaPlayer gets a decoder stand-in that knows every asset as 4 s long;
 * data sources are named by their asset offset.
 */
final class Host {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  Host(Bundle saved) {
    ShadowChoreographer.setPaused(true);
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    controller = Robolectric.buildActivity(MainActivity.class);
    if (saved == null) controller.setup(); else controller.setup(saved);
    activity = controller.get();
    frames(1);
    controller.windowFocusChanged(true);
    frames(1);
  }

  void frames(int count) {
    for (int i = 0; i < count; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  /** Holds the key for the given number of frames, then lets it go and runs one more frame. */
  void key(int code, int held) {
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
    frames(held);
    activity.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    frames(1);
  }

  GameView view() {
    return (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  Bitmap screen() {
    GameView view = view();
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** The data source name that MediaPlayer and the SoundPool stand-in see for an audio asset. */
  static long offset(String name) {
    try {
      return org.robolectric.RuntimeEnvironment.getApplication().getAssets()
          .openFd("audio/" + name + ".wav").getStartOffset();
    } catch (IOException error) {
      throw new AssertionError(error);
    }
  }
}
