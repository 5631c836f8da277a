/*
 * Launches MainActivity through Host, or directly when launch should fail, and checks each job end
 * to end. The jobs are the journey snapshot in the journey preferences, the play loop and its
 * letterboxing, drawing, key and controller input, panned effects, music crossfades, audio
 * settings and focus. Game state is read through NativeGame's static save, mode and playSound.
 * Sound is read from the LoadingSoundPool records and the shadow players Host collects, and
 * pictures from GameView pixels.
 */
package com.pelsavia.caseoh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.io.IOException;
import java.io.InputStream;

/** One test for each job in the host, through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Takes the number after x= from the save string, which must look like "world=3 x=100 music=…",
   * with text before " x=" and a space after the number.
   */
  static int playerX() {
    return Integer.parseInt(NativeGame.save().replaceAll(".* x=(\\d+) .*", "$1"));
  }

  static boolean playOffMain(String sound) throws InterruptedException {
    // Starts true so a false result proves the call returned false on the other thread; the
    // one-element array lets the lambda write the result.
    boolean[] played = {true};
    Thread thread = new Thread(() -> played[0] = NativeGame.playSound(sound, 1f, 0f));
    thread.start();
    thread.join();
    return played[0];
  }

  private static int assetColor(String name) throws IOException {
    // The asset's top-left pixel, compared with what the screen shows.
    try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(name)) {
      return BitmapFactory.decodeStream(input).getPixel(0, 0);
    }
  }

  @Test
  public void launchStartsTheStoredJourneyFullScreen() {
    // A stored snapshot at world 3, x 100, which launch must load.
    prefs("journey").edit().putString("snapshot", "world=3 x=100 music=45 effects=85 muted=0 voice=1")
        .putLong("saved_at", 5000L).apply();
    Host host = new Host(null);
    assertTrue(NativeGame.save().startsWith("world=3 x=100 "));
    assertEquals(960, host.view().getWidth());
    assertNotEquals(0, host.activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void launchShowsTheErrorScreenWhenTheGameCannotStart() {
    // A music volume that isn't a number makes startup fail, which must end on the error text with
    // no native game.
    prefs("caseoh_audio").edit().putString("music_volume", "loud").apply();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(((TextView) content).getText().toString().startsWith("Unable to start the game"));
    assertFalse(activity.hasNativeGame());
  }

  @Test
  public void playLoopFollowsTheViewsAspectAndQuitsOnBack() {
    Host host = new Host(null);
    host.view().layout(0, 0, 1200, 540);
    host.frames(1);
    // At 1200×540, fitting the height alone would leave a 120-pixel black bar at x 5, so a colour
    // there shows the scene follows the wider view.
    assertNotEquals(Color.BLACK, host.screen().getPixel(5, 300));
    host.view().layout(0, 0, 1280, 1024);
    host.frames(1);
    Bitmap letterboxed = host.screen();
    // At 1280×1024 the 960×540 scene scales by 4/3 to 1280×720, leaving 152-row bars: row 100 is
    // bar, row 300 is scene.
    assertEquals(Color.BLACK, letterboxed.getPixel(640, 100));
    assertNotEquals(Color.BLACK, letterboxed.getPixel(640, 300));
    host.key(KeyEvent.KEYCODE_ESCAPE, 1);
    // Escape right after launch sets mode -1 and finishes the activity.
    assertEquals(-1, NativeGame.mode());
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void frameDrawsTheWorldThePlayerAndTheHud() throws IOException {
    Bitmap screen = new Host(null).screen();
    assertEquals(assetColor("bg_1.png"), screen.getPixel(100, 300));
    assertEquals(assetColor("terrain_1.png"), screen.getPixel(100, 500));
    assertEquals(assetColor("sprites.png"), screen.getPixel(56, 440));
    assertEquals(Color.WHITE, screen.getPixel(480, 40));
  }

  @Test
  public void keysDriveTheGameAndUnknownKeysGoOn() {
    Host host = new Host(null);
    // An unmapped key returns false so the system can handle it.
    assertFalse(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    assertEquals(1, NativeGame.mode());
    // Holding D for 30 frames must move the player past x 100.
    host.key(KeyEvent.KEYCODE_D, 30);
    int right = playerX();
    assertTrue(right > 100);
    assertTrue(host.activity.onGenericMotionEvent(hat(-1f)));
    host.frames(30);
    host.activity.onGenericMotionEvent(hat(0f));
    // Thirty frames of hat left must bring the player back by more than 50.
    assertTrue(playerX() < right - 50);
  }

  private static MotionEvent hat(float x) {
    MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
    axes.setAxisValue(MotionEvent.AXIS_HAT_X, x);
    // A joystick ACTION_MOVE from device 7 carrying only AXIS_HAT_X.
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pointer},
        new MotionEvent.PointerCoords[] {axes}, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
  }

  @Test
  public void soundsPlayPannedOnlyWhileTheGameRunsOnTheMainThread() throws InterruptedException {
    Host host = new Host(null);
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    // Starting a game plays caseoh_start at priority 3.
    assertEquals(3, Host.played("caseoh_start").get(0).priority);
    host.key(KeyEvent.KEYCODE_SPACE, 1);
    Playback jump = Host.played("jump").get(0);
    // The jump comes out louder on the left, so it is panned rather than centred.
    assertTrue(jump.leftVolume > jump.rightVolume);
    // Playing from a thread other than main is refused, as is playing after window focus is lost,
    // and neither reaches the pool.
    assertFalse(playOffMain("fire"));
    host.controller.windowFocusChanged(false);
    assertFalse(NativeGame.playSound("fire", 1f, 0f));
    assertTrue(Host.played("fire").isEmpty());
  }

  @Test
  public void musicCrossfadesFromTheMenuToTheWorldsTrack() {
    Host host = new Host(null);
    host.settle();
    host.frames(60);
    assertTrue(Host.track("music_menu").isReallyPlaying());
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    host.settle();
    host.frames(120);
    assertTrue(Host.track("music_1").isReallyPlaying());
    // After 120 frames the world track plays at the default 0.45 and the menu player has reached
    // END.
    assertEquals(.45f, Host.track("music_1").getLeftVolume(), .01f);
    assertEquals(ShadowMediaPlayer.State.END, Host.track("music_menu").getState());
  }

  @Test
  public void audioSettingsFromThePauseMenuAreKeptAndApplied() {
    Host host = new Host(null);
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    host.key(KeyEvent.KEYCODE_P, 1);
    host.key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
    // With the pause menu open, down then right raises music volume from 0.45 to 0.55.
    host.key(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
    assertEquals(.55f, prefs("caseoh_audio").getFloat("music_volume", 0f), 1e-6f);
    // The stored value survives pause and resume and sets the world track's volume again.
    host.controller.pause().resume();
    host.controller.windowFocusChanged(true);
    host.settle();
    host.frames(60);
    assertEquals(.55f, Host.track("music_1").getLeftVolume(), .01f);
  }

  @Test
  public void journeyIsSavedOnPauseAndFromAnyThreadAndRestored() throws InterruptedException {
    Host host = new Host(null);
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    // Holding D for 240 frames completes the first world: mode 4, with a world 2 snapshot already
    // saved.
    host.key(KeyEvent.KEYCODE_D, 240);
    assertEquals(4, NativeGame.mode());
    assertTrue(prefs("journey").getString("snapshot", "").startsWith("world=2 x=40 "));
    long completedAt = prefs("journey").getLong("saved_at", 0L);
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    host.key(KeyEvent.KEYCODE_D, 30);
    host.controller.pause();
    // Pausing saves the live snapshot with a later time.
    assertEquals(NativeGame.save(), prefs("journey").getString("snapshot", null));
    long pausedAt = prefs("journey").getLong("saved_at", 0L);
    assertTrue(pausedAt > completedAt);
    String next = "world=7 x=40 music=45 effects=85 muted=0 voice=1";
    // A save requested from another thread is written only once the next frame runs the main
    // looper.
    Thread thread = new Thread(() -> NativeGame.saveRequested(next));
    thread.start();
    thread.join();
    host.frames(1);
    assertTrue(prefs("journey").getLong("saved_at", 0L) > pausedAt);
    // A new launch loads that snapshot, and the old activity gives up its native game.
    new Host(null);
    assertEquals(next, NativeGame.save());
    assertFalse(host.activity.hasNativeGame());
  }

  @Test
  public void focusControllersAndAudioFocusPauseTheGame() {
    InputManager inputs = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    // A gamepad with id 7, whose later removal must pause the game.
    shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(7).setName("pad")
        .setSources(InputDevice.SOURCE_GAMEPAD).build());
    Host host = new Host(null);
    host.key(KeyEvent.KEYCODE_ENTER, 1);
    host.controller.windowFocusChanged(false);
    // Losing window focus pauses (mode 2); Escape while unfocused changes nothing; regaining focus
    // resumes to mode 1 after one frame.
    assertEquals(2, NativeGame.mode());
    host.key(KeyEvent.KEYCODE_ESCAPE, 1);
    assertEquals(2, NativeGame.mode());
    host.controller.windowFocusChanged(true);
    host.frames(1);
    assertEquals(1, NativeGame.mode());
    host.activity.onInputDeviceChanged(7);
    // A device change keeps play going, while removing the gamepad pauses.
    assertEquals(1, NativeGame.mode());
    host.activity.onInputDeviceRemoved(7);
    assertEquals(2, NativeGame.mode());
    host.settle();
    AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    AudioManager.OnAudioFocusChangeListener focus =
        shadowOf(audio).getLastAudioFocusRequest().listener;
    // A transient audio focus loss stops the world track and refuses effects, and a gain restarts
    // the track.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(Host.track("music_1").isReallyPlaying());
    assertFalse(NativeGame.playSound("fire", 1f, 0f));
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(Host.track("music_1").isReallyPlaying());
  }
}
