/*
 * Links the native game library to whichever MainActivity is currently bound. The library loads
 * when the class initializes, and the native methods create, step, pause, save and dispose the
 * game. The public non-native methods forward sound, music, settings and save requests to the
 * bound activity, and do nothing or log when no activity is bound. The host is held weakly and
 * replaced on each bind.
 */
package com.pelsavia.caseoh;

import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class NativeGame {
    private static final String TAG = "CaseOhNative";

    static {
        System.loadLibrary("caseoh_game");
    }

    /**
     * Volatile so every thread sees the latest bind, and weak so a destroyed activity can still be
     * collected.
     */
    private static volatile WeakReference<MainActivity> host = new WeakReference<>(null);

    private NativeGame() {
    }

    static void bind(MainActivity activity) {
        host = new WeakReference<>(activity);
    }

    static boolean isBoundTo(MainActivity activity) {
        return host.get() == activity;
    }

    /**
     * The host is cleared only if it is still the caller, so an older activity being destroyed
     * cannot unbind a newer one.
     */
    static void unbind(MainActivity activity) {
        if (isBoundTo(activity)) {
            host = new WeakReference<>(null);
        }
    }

    @SuppressWarnings("unused")
    public static boolean playSound(String event, float gain, float pan) {
        MainActivity activity = host.get();
        // Returns false when no host is bound or when called off the main thread. A
        // RuntimeException is passed to reportAudioFailure instead of being thrown to the caller.
        if (activity == null || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        try {
            return activity.onNativeSound(event, gain, pan);
        } catch (RuntimeException ex) {
            activity.reportAudioFailure(ex);
            return false;
        }
    }

    @SuppressWarnings("unused")
    public static void music(int level, boolean boss, boolean elite, int chapter) {
        MainActivity activity = host.get();
        if (activity != null) {
            activity.onNativeMusic(level, boss, elite, chapter);
        }
    }

    @SuppressWarnings("unused")
    public static void audioSettings(float music, float effects, boolean muted, boolean voice) {
        MainActivity activity = host.get();
        if (activity != null) {
            activity.onNativeAudioSettings(music, effects, muted, voice);
        }
    }

    @SuppressWarnings("unused")
    public static void saveRequested(String snapshot) {
        MainActivity activity = host.get();
        if (activity != null) {
            activity.persistSnapshot(snapshot);
        } else {
            // With no host bound, the snapshot is dropped after this warning.
            Log.w(TAG, "Save callback has no active host");
        }
    }

    public static native void create(String snapshot);

    public static native void dispose();

    public static native ByteBuffer frame(long nanos, int held, int pressed);

    public static native void resize(float logicalWidth);

    public static native void pause();

    public static native String save();

    public static native int mode();
}
