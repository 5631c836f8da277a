package com.pelsavia.caseoh;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs the game in MainActivity under Robolectric, plays the keys given in the
 * system property keys ("ENTER D:120 SPACE P": KeyEvent names without KEYCODE_, NAME:N held for N
 * frames), and writes what GameView shows to target/screen.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
  @Test
  public void play() throws Exception {
    ShadowLog.stream = System.out;
    Host host = new Host(null);
    host.frames(2);
    for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
      if (key.isEmpty()) continue;
      String[] parts = key.split(":");
      int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0].toUpperCase());
      if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key " + key);
      host.key(code, parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
    }
    File screen = new File("target/screen.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(screen)) {
      host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(screen);
  }
}
