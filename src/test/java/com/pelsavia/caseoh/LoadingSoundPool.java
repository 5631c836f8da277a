package com.pelsavia.caseoh;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a device's SoundPool decoder, which Robolectric lacks: a sample loaded from an
 * asset descriptor gets an id and reports a successful load, as a device does. Each id remembers
 * its asset's offset, so a test can tell which file each recorded playback is.
 */
@Implements(SoundPool.class)
public class LoadingSoundPool extends ShadowSoundPool {
  static final Map<Integer, Long> offsets = new HashMap<>();
  static final List<Playback> plays = new ArrayList<>();
  @RealObject private SoundPool pool;
  private SoundPool.OnLoadCompleteListener loaded;

  @Implementation
  @Override
  protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
    super.setOnLoadCompleteListener(listener);
    loaded = listener;
  }

  @Implementation
  protected int _load(FileDescriptor descriptor, long offset, long length, int priority) {
    int id;
    synchronized (offsets) {
      id = offsets.size() + 1;
      offsets.put(id, offset);
    }
    if (loaded != null) loaded.onLoadComplete(pool, id, 0);
    return id;
  }

  @Implementation(minSdk = 34)
  @Override
  protected int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
    plays.add(new Playback(id, left, right, priority, loop, rate));
    return super._play(id, left, right, priority, loop, rate, player);
  }
}
