/*
 * Drives a native game from display frames: each Choreographer callback feeds the drained input
 * masks to NativeGame.frame, keeps the returned command buffer, and invalidates so onDraw replays
 * it through GameCanvas. start() may be called before the view is attached or before the native
 * game exists; startRequested lets onAttachedToWindow retry it. A negative native mode, checked
 * before and after each frame, stops the loop and finishes the activity. Detaching releases the
 * renderer and its commands.
 */
package com.pelsavia.caseoh;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GameView extends View implements Choreographer.FrameCallback {
  /**
   * Logical height is fixed; resizeNative derives the logical width from the view's aspect ratio.
   */
  private static final float LOGICAL_HEIGHT = 540f;
  private final MainActivity owner;
  private final InputState input;
  private GameCanvas renderer;
  private ByteBuffer commands;
  private final Choreographer choreographer;
  private boolean running;
  /**
   * Remembers a start() that returned early so onAttachedToWindow can retry it; stop() clears it.
   */
  private boolean startRequested;

  public GameView(MainActivity owner, InputState input) {
    super(owner);
    this.owner = owner;
    this.input = input;
    this.choreographer = Choreographer.getInstance();
    setFocusable(true);
    setFocusableInTouchMode(true);
    setWillNotDraw(false);
    setBackgroundColor(Color.BLACK);
  }

  void start() {
    startRequested = true;
    // startRequested stays true on these early returns, so a later attach still starts the loop.
    if (running || !isAttachedToWindow() || !owner.hasNativeGame()) return;
    if (renderer == null) renderer = new GameCanvas(getContext());
    resizeNative();
    running = true;
    requestFocus();
    choreographer.postFrameCallback(this);
  }

  void stop() {
    startRequested = false;
    running = false;
    choreographer.removeFrameCallback(this);
    input.clearInput();
  }

  void releaseRenderer() {
    stop();
    commands = null;
    if (renderer != null) {
      renderer.close();
      renderer = null;
    }
  }

  void close() {
    releaseRenderer();
  }

  private void resizeNative() {
    if (owner.hasNativeGame() && getWidth() > 0 && getHeight() > 0) {
      // Width is 540 scaled by the aspect ratio, never below 960. For 2400x1080 it is
      // 540*2400/1080 = 1200; for 1280x1024, 675 is raised to 960.
      float logicalWidth = Math.max(960f, LOGICAL_HEIGHT * getWidth() / getHeight());
      NativeGame.resize(logicalWidth);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    resizeNative();
    // Drops commands built for the old size; onDraw draws nothing until the next doFrame supplies
    // a buffer.
    commands = null;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (startRequested) start();
    owner.onGameViewAttached();
  }

  @Override
  protected void onDetachedFromWindow() {
    owner.onGameViewDetached();
    releaseRenderer();
    super.onDetachedFromWindow();
  }

  @Override
  public void doFrame(long timeNanos) {
    if (!running || !isAttachedToWindow() || !owner.hasNativeGame()) return;
    final int modeBeforeInput = NativeGame.mode();
    // Ending here, before draining, leaves queued input unconsumed.
    if (modeBeforeInput < 0) {
      finishGame();
      return;
    }
    input.setMode(modeBeforeInput);
    final int[] in = input.drain();
    commands = NativeGame.frame(timeNanos, in[0], in[1]);
    if (commands != null) commands.order(ByteOrder.LITTLE_ENDIAN);
    // frame() may switch the mode; apply the post-frame mode before the next sample.
    final int mode = NativeGame.mode();
    if (mode < 0) {
      finishGame();
      return;
    }
    input.setMode(mode);
    invalidate();
    // Frame callbacks fire once, so the loop must re-post each frame while still running.
    if (running) choreographer.postFrameCallback(this);
  }

  private void finishGame() {
    stop();
    commands = null;
    owner.finish();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!owner.hasNativeGame() || renderer == null || commands == null) return;
    // Rewind the command buffer before every draw.
    ((Buffer) commands).rewind();
    renderer.draw(canvas, commands, getWidth(), getHeight());
  }
}
