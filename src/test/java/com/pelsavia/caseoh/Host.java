package com.pelsavia.caseoh;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Launches MainActivity under Robolectric as a device would, with window focus and the sound
 * effects loaded, and runs it one 16 ms vsync at a time. MediaPlayer gets a decoder stand-in that
 * knows every asset as 4 s long; data sources are named by their asset's offset.
 */
final class Host {
  static final List<ShadowMediaPlayer> players = new ArrayList<>();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  Host(Bundle saved) {
    prepareAudio();
    controller = Robolectric.buildActivity(MainActivity.class);
    if (saved == null) controller.setup(); else controller.setup(saved);
    activity = controller.get();
    frames(1);
    settle();
    controller.windowFocusChanged(true);
    frames(1);
  }

  static void prepareAudio() {
    ShadowChoreographer.setPaused(true);
    LoadingSoundPool.offsets.clear();
    LoadingSoundPool.plays.clear();
    players.clear();
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  /** Waits for the audio's asset worker to finish what it was handed, then runs what it posted. */
  static void settle(GameAudio audio) {
    try {
      Field worker = GameAudio.class.getDeclaredField("assetWorker");
      worker.setAccessible(true);
      ((ExecutorService) worker.get(audio)).submit(() -> { }).get(5, TimeUnit.SECONDS);
    } catch (Exception error) {
      throw new AssertionError(error);
    }
    shadowOf(getMainLooper()).idle();
  }

  void settle() {
    try {
      Field audio = MainActivity.class.getDeclaredField("audio");
      audio.setAccessible(true);
      settle((GameAudio) audio.get(activity));
    } catch (ReflectiveOperationException error) {
      throw new AssertionError(error);
    }
  }

  static void frames(int count) {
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

  static long offset(String name) {
    try (AssetFileDescriptor asset =
        RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + name + ".wav")) {
      return asset.getStartOffset();
    } catch (IOException error) {
      throw new AssertionError(error);
    }
  }

  static DataSource source(String name) {
    return DataSource.toDataSource("asset@" + offset(name));
  }

  /** The playbacks of an effect sample, in order. */
  static List<Playback> played(String name) {
    List<Playback> found = new ArrayList<>();
    long offset = offset(name);
    for (Playback play : LoadingSoundPool.plays) {
      if (LoadingSoundPool.offsets.get(play.soundId) == offset) found.add(play);
    }
    return found;
  }

  /** The newest MediaPlayer streaming the named track, or null. */
  static ShadowMediaPlayer track(String name) {
    ShadowMediaPlayer found = null;
    DataSource source = source(name);
    for (ShadowMediaPlayer player : players) if (source.equals(player.getDataSource())) found = player;
    return found;
  }
}
