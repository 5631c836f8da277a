/*
 * Exercises GameAudio under Robolectric, with Host standing in for the MediaPlayer and SoundPool
 * decoders and LoadingSoundPool recording each effect playback. Most tests call start and then
 * advance time with run. run first waits for the asset worker and drains the main looper, so work
 * handed off by the last call has landed before any frames pass. WAV parsing is checked by calling
 * the private static inspectWav through reflection on headers built by wav. Track choice, volume,
 * ducking, settings and focus are read back from the shadow players and the recorded playbacks.
 */
package com.pelsavia.caseoh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** GameAudio's rules: WAV headers, track choice, retry and fallback, ducking, settings, focus. */
@RunWith(RobolectricTestRunner.class)
public class GameAudioTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private GameAudio audio;

  /**
   * prepareAudio has to run before the constructor so the create listener records every player
   * GameAudio makes; the settle before resume lets the constructor's worker tasks and the
   * callbacks they post finish first.
   */
  private void start() {
    Host.prepareAudio();
    audio = new GameAudio(app);
    Host.settle(audio);
    audio.resume();
  }

  /**
   * Each frame advances the main looper 16 ms, so run(60) is about 0.96 s of playback.
   */
  private void run(int frames) {
    Host.settle(audio);
    Host.frames(frames);
  }

  /**
   * Builds a RIFF header with a 3-byte LIST chunk followed by 4 bytes (an odd size padded to
   * even), then a 16-byte mono PCM fmt chunk at 8000 Hz with byte rate 16000, then a data chunk
   * header declaring dataBytes; the header ends at byte 56 and the rest stays zero.
   */
  private static byte[] wav(String riff, int bits, int dataBytes) {
    ByteBuffer wav = ByteBuffer.allocate(64 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
    wav.put(riff.getBytes()).putInt(0).put("WAVELIST".getBytes()).putInt(3).put(new byte[4]);
    wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
        .putInt(16000).putShort((short) 2).putShort((short) bits);
    wav.put("data".getBytes()).putInt(dataBytes);
    return wav.array();
  }

  /**
   * Only length bytes are readable, so passing 64 hides the sample data and the duration must come
   * from the declared data size; the InvocationTargetException is unwrapped so an IOException
   * reaches rejection.
   */
  private static long inspect(byte[] wav, int length) throws Throwable {
    Method inspect = GameAudio.class.getDeclaredMethod("inspectWav", InputStream.class);
    inspect.setAccessible(true);
    try {
      Object info = inspect.invoke(null, new ByteArrayInputStream(wav, 0, length));
      java.lang.reflect.Field duration = info.getClass().getDeclaredField("durationMs");
      duration.setAccessible(true);
      return duration.getLong(info);
    } catch (InvocationTargetException error) {
      throw error.getCause();
    }
  }

  private static String rejection(byte[] wav, int length) throws Throwable {
    try {
      inspect(wav, length);
      return "accepted";
    } catch (IOException error) {
      return error.getMessage();
    }
  }

  @Test
  public void onlyWholeSixteenBitPcmWavsAreAccepted() throws Throwable {
    // 16 002 bytes at 16 000 bytes a second is 1000.125 ms, which is expected back as 1001.
    assertEquals(1001L, inspect(wav("RIFF", 16, 16_002), 64));
    assertEquals("Unsupported WAV format", rejection(wav("RIFF", 8, 100), 64));
    assertEquals("Not a WAV", rejection(wav("RIFX", 16, 100), 64));
    // Thirty bytes stop inside the fmt chunk, whose body starts at byte 32.
    assertEquals("Truncated WAV header", rejection(wav("RIFF", 16, 100), 30));
  }

  @Test
  public void tracksFollowLevelBossEliteAndChapter() {
    start();
    // Rows are level, boss, elite, chapter and the expected track; the last row shows level -1
    // choosing the menu track despite the boss and elite flags.
    Object[][] choices = {
        {0, false, false, 0, "music_1"}, {12, false, false, 0, "music_10"},
        {7, true, false, 0, "boss_4"}, {7, false, true, 0, "elite_2"},
        {3, false, false, 9, "theme_cards"}, {-1, true, true, 2, "music_menu"}};
    for (Object[] choice : choices) {
      audio.music((Integer) choice[0], (Boolean) choice[1], (Boolean) choice[2], (Integer) choice[3]);
      run(1);
      assertNotNull(choice[4].toString(), Host.track(choice[4].toString()));
    }
    // Level -2 must leave no player playing after 60 frames.
    audio.music(-2, false, false, 0);
    run(60);
    for (ShadowMediaPlayer player : Host.players) assertFalse(player.isReallyPlaying());
  }

  @Test
  public void aTrackResumesWhereItStopped() {
    start();
    run(60);
    audio.music(0, false, false, 0);
    run(60);
    audio.music(-1, false, false, 0);
    run(2);
    // The menu track had played about 960 ms before the switch, so a position past 1000 ms means
    // it continued from where it stopped instead of restarting at 0.
    assertTrue(Host.track("music_menu").getCurrentPositionRaw() > 1000);
  }

  @Test
  public void aFailingTrackIsRetriedOnceThenReplacedByTheFallback() {
    Host.prepareAudio();
    // Opening boss_5, the boss track chosen for level 9, throws, so the first player fails.
    ShadowMediaPlayer.addException(Host.source("boss_5"), new IOException("broken"));
    audio = new GameAudio(app);
    audio.music(9, true, false, 0);
    audio.resume();
    run(1);
    // One player exists after the first attempt; after 100 more frames and a settle, the retry and
    // then the fallback appear, making three.
    assertEquals(1, Host.players.size());
    Host.frames(100);
    run(1);
    run(60);
    assertEquals(3, Host.players.size());
    assertTrue(Host.track("music_10").isReallyPlaying());
  }

  @Test
  public void voiceLinesPlayOneAtATimeAndDuckTheMusic() {
    start();
    run(60);
    ShadowMediaPlayer menu = Host.track("music_menu");
    // 0.45 is the menu music's level before any voice line.
    assertEquals(.45f, menu.getLeftVolume(), .001f);
    assertTrue(audio.play("caseoh_start", 1f, 0f));
    // A voice line ducks the music to at most 55 % of that level.
    assertTrue(menu.getLeftVolume() <= .45f * .55f);
    // Refused while the first voice line is still playing.
    assertFalse(audio.play("CASEOH_START.wav", 1f, 0f));
    assertTrue(audio.play("jump", 1f, 0f));
    Playback jump = LoadingSoundPool.plays.get(1);
    // 0.85 times √0.5 ≈ 0.601 on each side, the centre of an equal-power pan at 0.
    assertEquals(.85f * (float) Math.sqrt(.5), jump.leftVolume, 1e-4f);
    assertEquals(jump.leftVolume, jump.rightVolume, 1e-4f);
    Host.frames(60);
    audio.setVoiceEnabled(false);
    assertFalse(audio.play("caseoh_start", 1f, 0f));
  }

  @Test
  public void settingsArePersistedAndMuteSilences() {
    start();
    run(60);
    // Music 0.3, effects 0.6, muted, voice off.
    audio.configure(.3f, .6f, true, false);
    assertFalse(Host.track("music_menu").isReallyPlaying());
    assertFalse(audio.play("jump", 1f, 0f));
    // A fresh instance reads the values back, so configure must have stored them.
    GameAudio again = new GameAudio(app);
    assertEquals(.3f, again.getMusicVolume(), 0f);
    assertEquals(.6f, again.getEffectsVolume(), 0f);
    assertTrue(again.isMuted());
    assertFalse(again.isVoiceEnabled());
  }

  @Test
  public void aLostFocusSilencesUntilTheNextResume() {
    start();
    run(60);
    AudioManager manager = app.getSystemService(AudioManager.class);
    // Delivers a permanent focus loss through the listener GameAudio registered with the shadow
    // AudioManager.
    shadowOf(manager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(Host.track("music_menu").isReallyPlaying());
    assertFalse(audio.play("jump", 1f, 0f));
    // Only a pause and resume pair brings playback back.
    audio.pause();
    audio.resume();
    assertTrue(Host.track("music_menu").isReallyPlaying());
  }
}
