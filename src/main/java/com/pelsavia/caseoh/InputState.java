/*
 * Turns key and joystick events into two bitmasks that drain() hands to the game: held, everything
 * currently down from keys and axes, and pressed, rising edges since the last drain. The mode set
 * by setMode changes the mapping: in PLAYING vertical d-pad and stick input is ignored and W/S
 * become JUMP/USE, while other modes use UP/DOWN with menu auto-repeat added during drain(). Held
 * keys are stored by code so held can be remapped whenever the mode changes. All state-changing
 * methods are synchronized on this object.
 */
package com.pelsavia.caseoh;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

/** Merges keyboard and gamepad evidence into one authoritative logical frame. */
public final class InputState {
  /**
   * Flags are combined with OR into the held and pressed masks; a key may map to several at once.
   */
  public static final int
      LEFT=1, RIGHT=2, JUMP=4, DIALOGUE=3, COMPLETE=4,
      FIRE=8, USE=16, CYCLE=32, DASH=64,
      PAUSE=128, CONFIRM=256, BACK=512,
      UP=1024, DOWN=2048, RESTART=4096;
  public static final int TITLE=0, PLAYING=1, PAUSED=2, WON=5;

  private static final long MENU_REPEAT_MS = 300;
  /**
   * Key packs the device id into the high 32 bits and the key code into the low 32; the value
   * keeps the code for remapping.
   */
  private final Map<Long,Integer> downKeys = new HashMap<>();
  private float flatY, flatX, hatY, hatX, stickY, stickX;
  private int held, pressed, mode= TITLE, axisHeld;
  private long nextDownRepeat, nextUpRepeat;
  private final int[] snapshot = new int[2];

  public synchronized void setMode(int value) {
    // Values outside TITLE..WON and unchanged modes are ignored.
    if (value<TITLE || value>WON || mode==value) return;
    mode=value;
    // Held bits are remapped under the new mode, and pending edges are dropped so an edge taken
    // under the old mode is not delivered as a new-mode action.
    axisHeld = mapAxes(); rebuildHeld();
    pressed = 0;
    resetMenuRepeat(nowMillis());
  }

  public boolean onKeyEvent(KeyEvent event) {
    int action = event.getAction();
    if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
    return handleKey(event.getDeviceId(), event.getKeyCode(),
        action == KeyEvent.ACTION_DOWN, event.getRepeatCount(), nowMillis());
  }

  public boolean onGenericMotionEvent(MotionEvent event) {
    // Only joystick ACTION_MOVE events are consumed.
    if (event.getActionMasked() != MotionEvent.ACTION_MOVE ||
        (event.getSource() & InputDevice.SOURCE_JOYSTICK) !=
            InputDevice.SOURCE_JOYSTICK) return false;
    final InputDevice device = event.getDevice();
    handleAxes(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
        event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y),
        axisFlat(device, MotionEvent.AXIS_X, event.getSource()),
        axisFlat(device, MotionEvent.AXIS_Y, event.getSource()), nowMillis());
    return true;
  }

  public synchronized int[] drain() { return drain(nowMillis()); }

  public synchronized void clearInput() {
    downKeys.clear(); flatX=flatY=hatX=hatY=stickX=stickY=0;
    held=pressed=axisHeld=0; nextDownRepeat=nextUpRepeat=0;
    snapshot[0]=snapshot[1]=0;
  }

  synchronized boolean handleKey(int deviceId, int keyCode, boolean down,
      int repeat, long now) {
    // The mask stops a negative code from sign-extending into the device bits; device 3, code 29
    // gives (3<<32)|29.
    final long key = (((long) deviceId) << 32) | (keyCode & 0xffffffffL);
    if (!recognizedKey(keyCode)) return false;
    int previousHeld=held;
    if (down) {
      // A key already down adds no new edge, and repeat > 0 keeps a first seen auto-repeat from
      // counting as a press.
      if (!downKeys.containsKey(key)) {
        downKeys.put(key,keyCode);
        if (repeat == 0) pressed |= mapKey(keyCode);
      }
    } else {
      downKeys.remove(key);
    }
    rebuildHeld(); updateMenuRepeat(previousHeld, now);
    return true;
  }

  synchronized void handleAxes(float x, float y, float hx, float hy,
      float flatXAxis, float flatYAxis, long now) {
    int previousHeld=held, previousAxis=axisHeld;
    stickX=finite(x); stickY=finite(y); hatX=finite(hx); hatY=finite(hy);
    flatX=finite(flatXAxis); flatY=finite(flatYAxis);
    // Only axis bits that were not set before the move become presses.
    axisHeld=mapAxes(); pressed |= axisHeld & ~previousAxis; rebuildHeld();
    updateMenuRepeat(previousHeld, now);
  }

  synchronized int[] drain(long now) {
    // Outside PLAYING a held UP or DOWN repeats: first held at t=1000, nextUpRepeat is 1300; a
    // drain at 1310 adds UP and moves it to 1610.
    if (mode != PLAYING) {
      if ((held & UP) != 0 && nextUpRepeat != 0 && now >= nextUpRepeat) {
        pressed |= UP;
        nextUpRepeat = now + MENU_REPEAT_MS;
      }
      if ((held & DOWN) != 0 && nextDownRepeat != 0 && now >= nextDownRepeat) {
        pressed |= DOWN;
        nextDownRepeat = now + MENU_REPEAT_MS;
      }
    }
    // The same array is returned each call, so the caller must read it before the next drain.
    snapshot[0]=held; snapshot[1]=pressed; pressed=0; return snapshot;
  }

  private int mapKey(int code) {
    switch (code) {
      case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_A: return LEFT;
      case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_D: return RIGHT;
      case KeyEvent.KEYCODE_DPAD_UP:
        // Vertical d-pad gives nothing while playing; W and S supply movement-related actions
        // instead.
        return mode == PLAYING ? 0 : UP;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        return mode == PLAYING ? 0 : DOWN;
      case KeyEvent.KEYCODE_W: return mode == PLAYING ? JUMP : UP;
      case KeyEvent.KEYCODE_S: return mode == PLAYING ? USE : DOWN;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        return mode == PLAYING ? JUMP : CONFIRM;
      case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_BUTTON_A:
        return CONFIRM | JUMP;
      case KeyEvent.KEYCODE_J: case KeyEvent.KEYCODE_F:
      case KeyEvent.KEYCODE_BUTTON_X:
      case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT:
        return FIRE;
      case KeyEvent.KEYCODE_E: return USE;
      case KeyEvent.KEYCODE_Q: case KeyEvent.KEYCODE_TAB:
      case KeyEvent.KEYCODE_BUTTON_Y: case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_R1: case KeyEvent.KEYCODE_BUTTON_THUMBR:
        return CYCLE;
      case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:
      case KeyEvent.KEYCODE_BUTTON_THUMBL: case KeyEvent.KEYCODE_BUTTON_SELECT:
        return DASH;
      case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return CONFIRM;
      case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_P: return PAUSE;
      case KeyEvent.KEYCODE_BUTTON_START: return PAUSE | CONFIRM;
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        return mode == PLAYING ? FIRE : CONFIRM;
      case KeyEvent.KEYCODE_R: return RESTART;

      case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
        return mode == PLAYING ? PAUSE : BACK;
      case KeyEvent.KEYCODE_BUTTON_B:
        return mode == PLAYING ? USE : BACK;
      default: return 0;
    }
  }

  private int mapAxes() {
    float x = scaledAxis(stickX, flatX), y = scaledAxis(stickY, flatY);
    int flags = 0;
    // Stick beyond 0.12 after dead-zone scaling, or hat beyond 0.5, counts as a direction.
    if (x < -0.12f || hatX < -0.5f) flags |= LEFT;
    if (x > 0.12f || hatX > 0.5f) flags |= RIGHT;
    if (mode != PLAYING) {
      if (y < -0.12f || hatY < -0.5f) flags |= UP;
      if (y > 0.12f || hatY > 0.5f) flags |= DOWN;
    }
    return flags;
  }

  private static float scaledAxis(float value, float advertisedFlat) {
    // Dead zone is the device's flat clamped to 0.20..0.80 and the remainder is rescaled to 0..1:
    // with flat 0.1 (raised to 0.2), value 0.6 gives (0.6-0.2)/0.8 = 0.5 and 0.15 gives 0.
    float flat = Math.max(0.20f, Math.min(0.80f, Math.abs(advertisedFlat)));
    float magnitude = Math.min(1f, Math.abs(value));
    return magnitude <= flat ? 0f : Math.copySign((magnitude - flat) / (1f - flat), value);
  }

  private void rebuildHeld() {
    // Rebuilt from scratch so releasing a key or changing mode leaves no stale bits.
    held = axisHeld;
    for (Integer code : downKeys.values()) held |= mapKey(code);
  }

  private void updateMenuRepeat(int before, long now) {
    // The timer is armed only when the direction becomes held and cleared when it is released.
    if ((held & UP) == 0) nextUpRepeat = 0;
    else if ((before & UP) == 0) nextUpRepeat = now + MENU_REPEAT_MS;
    if ((held & DOWN) == 0) nextDownRepeat = 0;
    else if ((before & DOWN) == 0) nextDownRepeat = now + MENU_REPEAT_MS;
  }

  private void resetMenuRepeat(long now) {
    // After a mode change, any direction still held waits a full delay before repeating.
    nextUpRepeat = (held & UP) != 0 ? now + MENU_REPEAT_MS : 0;
    nextDownRepeat = (held & DOWN) != 0 ? now + MENU_REPEAT_MS : 0;
  }

  private static float axisFlat(InputDevice device, int axis, int source) {
    // Falls back to 0.20, the smallest dead zone scaledAxis allows.
    if (device == null) return 0.20f;
    InputDevice.MotionRange range = device.getMotionRange(axis,source);
    return range != null ? range.getFlat() : 0.20f;
  }
  private static float finite(float value) {
    // NaN or infinite readings are treated as a centred axis.
    return Float.isNaN(value) || Float.isInfinite(value) ? 0f : value;
  }
  /**
   * Monotonic milliseconds, unaffected by wall-clock changes.
   */
  private static long nowMillis() { return System.nanoTime() / 1_000_000L; }
  /**
   * Codes not listed make handleKey return false before any state changes, leaving the event for
   * other handlers.
   */
  private static boolean recognizedKey(int code) {
    switch (code) {
      case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_A:
      case KeyEvent.KEYCODE_J: case KeyEvent.KEYCODE_W:
      case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_ESCAPE:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_BUTTON_B:
      case KeyEvent.KEYCODE_BUTTON_X: case KeyEvent.KEYCODE_BUTTON_Y:
      case KeyEvent.KEYCODE_BUTTON_L1: case KeyEvent.KEYCODE_BUTTON_R1:
      case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT:
      case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_D: case KeyEvent.KEYCODE_E: case KeyEvent.KEYCODE_F:
      case KeyEvent.KEYCODE_P: case KeyEvent.KEYCODE_Q:
      case KeyEvent.KEYCODE_R: case KeyEvent.KEYCODE_S:
      case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:
      case KeyEvent.KEYCODE_TAB: case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_BUTTON_THUMBL: case KeyEvent.KEYCODE_BUTTON_THUMBR:
      case KeyEvent.KEYCODE_BUTTON_START: case KeyEvent.KEYCODE_BUTTON_SELECT:
        return true;
      default: return false;
    }
  }
}
