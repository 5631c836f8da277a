/*
 * Launches through Host with saved-instance bundles and checks which snapshot starts and how
 * saved_at advances.
 */
package com.pelsavia.caseoh;

import static com.pelsavia.caseoh.JobsTest.prefs;
import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's snapshot rules: which snapshot starts, and save times that always grow. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static Bundle bundle(String world, long savedAt) {
    Bundle saved = new Bundle();
    saved.putString("snapshot", "world=" + world + " x=40 music=45 effects=85 muted=0 voice=1");
    saved.putLong("saved_at", savedAt);
    return saved;
  }

  @Test
  public void theBundledSnapshotWinsOnlyWhenStrictlyNewer() {
    prefs("journey").edit().putString("snapshot", "world=3 x=40 music=45 effects=85 muted=0 voice=1")
        .putLong("saved_at", 5000L).apply();
    // At equal times of 5000 the stored world 3 wins, while the bundle's world 4 wins at 5001.
    new Host(bundle("4", 5000L));
    assertTrue(NativeGame.save().startsWith("world=3 "));
    new Host(bundle("4", 5001L));
    assertTrue(NativeGame.save().startsWith("world=4 "));
  }

  @Test
  public void saveTimesStrictlyIncreaseAndTheBundleSharesThem() {
    // With a stored time far ahead of the clock, the bundle gets future + 1 and the pause save
    // future + 2, so save times grow even when the clock lags.
    long future = System.currentTimeMillis() + 1_000_000L;
    prefs("journey").edit().putLong("saved_at", future).apply();
    Host host = new Host(null);
    Bundle out = new Bundle();
    host.controller.saveInstanceState(out);
    assertEquals(future + 1, out.getLong("saved_at"));
    assertEquals(NativeGame.save(), out.getString("snapshot"));
    host.controller.pause();
    assertEquals(future + 2, prefs("journey").getLong("saved_at", 0L));
  }
}
