/*
 * Drives InputState directly through handleKey, handleAxes, setMode and drain. drain returns the
 * action bits for a given time: index 0 holds what is held, and index 1 what was newly pressed
 * since the last drain.
 */
package com.pelsavia.caseoh;

import static com.pelsavia.caseoh.InputState.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;

/** InputState's rules: per-mode mapping, devices kept apart, stick and hat, menu repeat. */
public class InputStateTest {
  private final InputState input = new InputState();

  /**
   * The press survives the release because it is kept until drain reports it.
   */
  private int[] tap(int code, int mode) {
    input.setMode(mode);
    input.handleKey(1, code, true, 0, 0);
    input.handleKey(1, code, false, 0, 0);
    return input.drain(0).clone();
  }

  @Test
  public void keysMapPerMode() {
    assertEquals(JUMP, tap(KeyEvent.KEYCODE_W, PLAYING)[1]);
    assertEquals(UP, tap(KeyEvent.KEYCODE_W, TITLE)[1]);
    assertEquals(PAUSE, tap(KeyEvent.KEYCODE_ESCAPE, PLAYING)[1]);
    assertEquals(BACK, tap(KeyEvent.KEYCODE_ESCAPE, PAUSED)[1]);
    assertEquals(0, tap(KeyEvent.KEYCODE_DPAD_UP, PLAYING)[1]);
    // In WON, space counts as both confirm and jump.
    assertEquals(CONFIRM | JUMP, tap(KeyEvent.KEYCODE_SPACE, WON)[1]);
    assertFalse(input.handleKey(1, KeyEvent.KEYCODE_Z, true, 0, 0));
  }

  @Test
  public void theSameKeyOnTwoDevicesCountsApartAndRepeatsPressOnce() {
    input.setMode(PLAYING);
    input.handleKey(1, KeyEvent.KEYCODE_D, true, 0, 0);
    input.handleKey(2, KeyEvent.KEYCODE_D, true, 0, 0);
    // A key-repeat event with repeat count 1 adds no second press.
    input.handleKey(1, KeyEvent.KEYCODE_D, true, 1, 0);
    assertArrayEquals(new int[] {RIGHT, RIGHT}, input.drain(0));
    input.handleKey(1, KeyEvent.KEYCODE_D, false, 0, 0);
    // Device 2 still holds D, so RIGHT stays held after device 1 lets go.
    assertArrayEquals(new int[] {RIGHT, 0}, input.drain(0));
    input.handleKey(2, KeyEvent.KEYCODE_D, false, 0, 0);
    assertEquals(0, input.drain(0)[0]);
  }

  @Test
  public void stickDeadZoneRescalesAndTheHatCountsVerticallyOnlyInMenus() {
    input.setMode(PLAYING);
    input.handleAxes(0.29f, 0f, 0f, 0f, 0.2f, 0.2f, 0);
    // 0.29 on the first axis stays inside the dead zone, and 0.31 falls just outside it.
    assertEquals(0, input.drain(0)[0]);
    input.handleAxes(0.31f, 0f, 0f, 0f, 0.2f, 0.2f, 0);
    assertArrayEquals(new int[] {RIGHT, RIGHT}, input.drain(0));
    input.handleAxes(-0.85f, 0f, 0f, -1f, 0.95f, 0.2f, 0);
    assertArrayEquals(new int[] {LEFT, LEFT}, input.drain(0));
    // A NaN first axis gives nothing, and a fourth value of 1 counts for nothing in PLAYING but
    // becomes held DOWN once the mode is PAUSED.
    input.handleAxes(Float.NaN, 0f, 0f, 1f, 0.2f, 0.2f, 0);
    assertEquals(0, input.drain(0)[0]);
    input.setMode(PAUSED);
    assertEquals(DOWN, input.drain(0)[0]);
  }

  @Test
  public void menusRepeatUpAndDownEvery300Ms() {
    input.setMode(PAUSED);
    input.handleKey(1, KeyEvent.KEYCODE_DPAD_DOWN, true, 0, 1000);
    assertEquals(DOWN, input.drain(1000)[1]);
    // Repeats fire at 1300 and 1600, not a millisecond earlier, and stop once the mode is PLAYING.
    assertEquals(0, input.drain(1299)[1]);
    assertEquals(DOWN, input.drain(1300)[1]);
    assertEquals(0, input.drain(1599)[1]);
    assertEquals(DOWN, input.drain(1600)[1]);
    input.setMode(PLAYING);
    assertEquals(0, input.drain(5000)[1]);
  }

  @Test
  public void aModeChangeDropsPressesAndRemapsHeldKeys() {
    input.setMode(TITLE);
    input.handleKey(1, KeyEvent.KEYCODE_W, true, 0, 0);
    input.handleKey(1, KeyEvent.KEYCODE_ENTER, true, 0, 0);
    input.setMode(PLAYING);
    // Held W and Enter are remapped for PLAYING, but the presses made under TITLE are dropped.
    assertArrayEquals(new int[] {JUMP | CONFIRM, 0}, input.drain(0));
    input.setMode(9);
    input.clearInput();
    input.handleKey(1, KeyEvent.KEYCODE_W, true, 0, 0);
    assertEquals(JUMP, input.drain(0)[1]);
  }
}
