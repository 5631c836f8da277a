/*
 * Hand-builds presentation frames and feeds them to GameCanvas.draw on an ARGB bitmap. A frame is
 * two little-endian floats for the scene size, then commands, each an int opcode with its
 * operands, closed by opcode 0. ints, floats and rect append to the one shared buffer; draw flips
 * it for reading and clears it for the next frame. Rejected frames are read from the newest log
 * under the CaseOhGameCanvas tag, accepted ones from pixels.
 */
package com.pelsavia.caseoh;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** GameCanvas's frame rules: rejected frames, skipped geometry, letterboxing. */
@RunWith(RobolectricTestRunner.class)
public class GameCanvasTest {
  private final GameCanvas renderer = new GameCanvas(RuntimeEnvironment.getApplication());
  /**
   * Large enough for the biggest frame here: 8 + 20 002 × 4 = 80 016 bytes.
   */
  private final ByteBuffer frame = ByteBuffer.allocate(100_000).order(ByteOrder.LITTLE_ENDIAN);

  private GameCanvasTest ints(int... values) {
    for (int value : values) frame.putInt(value);
    return this;
  }

  private GameCanvasTest floats(float... values) {
    for (float value : values) frame.putFloat(value);
    return this;
  }

  private GameCanvasTest rect(float x, float y, float w, float h, int color) {
    return ints(1).floats(x, y, w, h).ints(color);
  }

  private Bitmap draw(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    frame.flip();
    renderer.draw(new Canvas(bitmap), frame, width, height);
    frame.clear();
    return bitmap;
  }

  /**
   * Advances the main looper 70 frames, 1120 ms, before each draw; returns the newest message so
   * earlier rejections in the same test don't mask it, or an empty string if nothing was logged.
   */
  private String rejection() {
    Host.frames(70);
    draw(96, 54);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CaseOhGameCanvas");
    return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
  }

  @Test
  public void badFramesAreRejected() {
    floats(960, 540).ints(99, 0);
    assertEquals("Presentation frame rejected: Unknown frame opcode: 99", rejection());
    // One 5 followed by two 6s is reported as an unbalanced restore.
    floats(960, 540).ints(5, 6, 6, 0);
    assertEquals("Presentation frame rejected: Unbalanced frame restore", rejection());
    floats(960, 540).rect(0, 0, 10, 10, Color.RED);
    assertEquals("Presentation frame rejected: Frame ended without END command", rejection());
    floats(960, 540);
    // 20 001 commands plus the end marker exceed the command limit.
    for (int i = 0; i <= 20_000; i++) ints(5);
    ints(0);
    assertEquals("Presentation frame rejected: Too many frame commands", rejection());
    // Declares 1 048 576 text bytes, far past the rest of the frame.
    floats(960, 540).ints(4).floats(0, 0, 100, 20).ints(2, Color.WHITE, 0, 1 << 20, 0);
    assertEquals("Presentation frame rejected: Invalid text payload length", rejection());
    floats(960, 540).ints(8).floats(0, 1).ints(0);
    assertEquals("Presentation frame rejected: Invalid scene scale", rejection());
  }

  @Test
  public void badGeometryIsSkippedAndTheFrameIsLetterboxed() {
    byte[] text = "Hello".getBytes(StandardCharsets.UTF_8);
    // The NaN-width red rect must be skipped without a log, leaving the blue fill.
    floats(960, 540).rect(0, 0, Float.NaN, 10, Color.RED).rect(0, 0, 960, 540, Color.BLUE);
    ints(3).floats(0, 0, 50, 50, 1000, 0, 32, 48, 1, 0).ints(0);
    ints(2).floats(0, 0, 960, 540, 0).ints(Color.RED);
    ints(10).ints(10).floats(0, 0, 960, 540, 1);
    // Five text bytes are padded with three zeros to eight, keeping the next opcode on a four-byte
    // boundary.
    ints(4).floats(0, 0, 100, 20).ints(2, Color.WHITE, 0, text.length).frame.put(text).put(new byte[3]);
    rect(900, 500, 60, 40, Color.GREEN).ints(0);
    // Fitting 960×540 into 960×1080 gives scale 1 and 270-row bars, so the scene covers rows 270
    // to 809: rows 100 and 900 are bar, (10, 290) is scene row 20 of the blue fill, and (950, 800)
    // is scene (950, 530) inside the green rect.
    Bitmap screen = draw(960, 1080);
    assertEquals(Color.BLACK, screen.getPixel(480, 100));
    assertEquals(Color.BLUE, screen.getPixel(10, 290));
    assertEquals(Color.BLUE, screen.getPixel(480, 540));
    assertEquals(Color.GREEN, screen.getPixel(950, 800));
    assertEquals(Color.BLACK, screen.getPixel(950, 900));
    assertTrue(ShadowLog.getLogsForTag("CaseOhGameCanvas").isEmpty());
  }
}
