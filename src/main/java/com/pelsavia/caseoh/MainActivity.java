/*
 * Runs the game in one full-screen activity: it loads the newest saved snapshot, starts the native
 * game through NativeGame, and shows a GameView that draws only while the activity is resumed,
 * focused and still bound to the native game. Native code reaches this class through NativeGame
 * for sounds, music, audio settings and saves, and all of these are applied or stored on the main
 * thread. Each snapshot goes to the "journey" preferences with a strictly increasing save time,
 * and the same pair is copied into the instance-state bundle so that launch can pick the newer
 * copy. Key and motion events pass to InputState along with the current native mode, and losing a
 * controller pauses and saves.
 */
package com.pelsavia.caseoh;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public final class MainActivity extends Activity implements InputManager.InputDeviceListener {
    private static final String TAG = "CaseOhActivity";

    private static final String SNAPSHOT = "snapshot";
    private static final String SAVED_AT = "saved_at";

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final InputState input = new InputState();
    /**
     * Holds the IDs of input devices whose sources include joystick, gamepad or D-pad, so that a
     * removal or change can tell whether a controller went away.
     */
    private final Set<Integer> controllers = new HashSet<>();

    private GameView gameView;
    private GameAudio audio;
    private SharedPreferences journey;
    private InputManager inputManager;
    private boolean resumed;
    private boolean windowFocused;
    /**
     * These two flags are set right after NativeGame.bind and NativeGame.create succeed, so
     * cleanup and hasNativeGame know how far startup got.
     */
    private boolean nativeBound;
    private boolean nativeCreated;
    private boolean audioFailureReported;
    /**
     * Stays false until native code reports settings, so onResume does not push the zero defaults
     * into the audio.
     */
    private boolean haveAudioSettings;
    private float musicVolume;
    private float effectsVolume;
    private boolean muted;
    private boolean voiceEnabled;
    /**
     * Remains -1 until native code reports music; onResume replays whatever values were last
     * stored here.
     */
    private int musicLevel = -1;
    private boolean bossMusic;
    private boolean eliteMusic;
    private int chapterMusic;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        journey = getSharedPreferences("journey", MODE_PRIVATE);
        String launchSnapshot = journey.getString(SNAPSHOT, "");
        // The bundle copy is used only when its save time is strictly newer than the preferences.
        // For example, with preferences at 100 and the bundle at 101 the bundle wins; at equal
        // times the preferences win, and they hold the same snapshot anyway.
        long pendingTime = saved == null ? 0L : saved.getLong(SAVED_AT, 0L);
        if (pendingTime > journey.getLong(SAVED_AT, 0L)) {
            launchSnapshot = saved.getString(SNAPSHOT, launchSnapshot);
        }

        // Audio starts paused so nothing plays before focus arrives, and bind comes before create
        // so that any callback made during create reaches this instance.
        try {
            audio = new GameAudio(this);
            audio.setPaused(true);
            NativeGame.bind(this);
            nativeBound = true;
            // A null snapshot is passed as an empty string.
            NativeGame.create(launchSnapshot == null ? "" : launchSnapshot);
            nativeCreated = true;
            gameView = new GameView(this, input);
            setContentView(gameView);
            hideSystemBars();

            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
            if (inputManager != null) {
                // Listener callbacks run on the main looper; the loop records devices that were
                // already connected, which the listener does not report.
                inputManager.registerInputDeviceListener(this, ui);
                for (int id : inputManager.getInputDeviceIds()) {
                    rememberController(id);
                }
            }
        } catch (RuntimeException | LinkageError ex) {
            Log.e(TAG, "Game initialization failed", ex);
            cleanupFailedStart();
            TextView errorView = new TextView(this);
            errorView.setText("Unable to start the game. Reinstall the app and try again.");
            errorView.setTextColor(Color.WHITE);
            errorView.setBackgroundColor(0xff10101c);
            errorView.setTextSize(22f);
            errorView.setGravity(Gravity.CENTER);
            setContentView(errorView);
        }
    }

    /**
     * Undoes startup in reverse. Dispose is tried whenever bind happened, even if create failed,
     * and its errors are only logged so that unbind and audio close still run.
     */
    private void cleanupFailedStart() {
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
            inputManager = null;
        }
        if (gameView != null) {
            gameView.close();
            gameView = null;
        }
        if (nativeBound) {
            try {
                NativeGame.dispose();
            } catch (RuntimeException | LinkageError ex) {
                Log.w(TAG, "Partial native startup cleanup failed", ex);
            }
            NativeGame.unbind(this);
        }
        nativeBound = false;
        nativeCreated = false;
        if (audio != null) {
            audio.close();
            audio = null;
        }
    }

    /**
     * A newer activity that binds replaces NativeGame's host, which makes this return false for
     * the older instance so it stops driving the shared native game.
     */
    boolean hasNativeGame() {
        return nativeCreated && nativeBound && NativeGame.isBoundTo(this);
    }

    private void updateRunning() {
        boolean run = resumed && windowFocused && hasNativeGame();
        if (audio != null) {
            audio.setPaused(!run);
        }
        if (gameView != null) {
            if (run) {
                gameView.start();
            } else {
                gameView.stop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // onPause clears windowFocused, so the current focus is read here instead of waiting for a
        // later onWindowFocusChanged.
        windowFocused = hasWindowFocus();
        hideSystemBars();
        if (audio != null) {
            // Re-sends the last settings and music that native code reported while the activity
            // was away.
            if (haveAudioSettings) {
                audio.configure(musicVolume, effectsVolume, muted, voiceEnabled);
            }
            audio.music(musicLevel, bossMusic, eliteMusic, chapterMusic);
        }
        updateRunning();
    }

    @Override
    protected void onPause() {
        // Saves before the flags are cleared; updateRunning then stops the view and pauses the
        // audio.
        pauseAndSave();
        resumed = false;
        windowFocused = false;
        updateRunning();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (gameView != null) {
            // Only the renderer is released on stop; the native game and its state stay alive
            // until onDestroy.
            gameView.releaseRenderer();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(this);
        }
        // The game is saved before the view closes. Dispose runs only while this instance is still
        // the bound host, so a newer activity's game is left alone.
        if (hasNativeGame()) {
            pauseAndSave();
        }
        if (gameView != null) {
            gameView.close();
        }
        if (hasNativeGame()) {
            NativeGame.dispose();
        }
        nativeCreated = false;
        if (nativeBound) {
            NativeGame.unbind(this);
        }
        nativeBound = false;
        if (audio != null) {
            audio.close();
            audio = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The preferences and the bundle get the same save time, so at the next launch the bundle
        // copy is used only if the preferences were not written later.
        if (hasNativeGame()) {
            String snapshot = NativeGame.save();
            long time = persistSnapshotNow(snapshot);
            outState.putString(SNAPSHOT, snapshot);
            outState.putLong(SAVED_AT, time);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        windowFocused = focused;
        if (!focused) {
            // Losing focus saves at once.
            pauseAndSave();
        } else {
            hideSystemBars();
        }
        updateRunning();
    }

    void onGameViewAttached() {
        updateRunning();
    }

    /**
     * Audio is paused directly, because the resumed and focused flags may still be true at this
     * point.
     */
    void onGameViewDetached() {
        pauseAndSave();
        if (audio != null) {
            audio.setPaused(true);
        }
    }

    private void pauseAndSave() {
        // Clearing input keeps keys held at the moment of pausing from staying pressed after
        // resume.
        input.clearInput();
        if (hasNativeGame()) {
            NativeGame.pause();
            persistSnapshot(NativeGame.save());
        }
    }

    void persistSnapshot(String snapshot) {
        // Calls from other threads, such as NativeGame.saveRequested, are posted to the main
        // thread, so every read and write of the save time happens on one thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            persistSnapshotNow(snapshot);
        } else {
            ui.post(() -> persistSnapshotNow(snapshot));
        }
    }

    private long persistSnapshotNow(String snapshot) {
        // A null or empty snapshot is not stored and returns 0. A bundle time of 0 never beats the
        // preferences at launch, because launch needs a strictly newer time.
        if (snapshot == null || snapshot.isEmpty() || journey == null) {
            return 0L;
        }
        // The time always increases, even if the clock stalls or goes back. For example, with a
        // last save at 5000 and the clock at 5000, the stored time is 5001.
        long time = Math.max(System.currentTimeMillis(), journey.getLong(SAVED_AT, 0L) + 1L);
        journey.edit().putString(SNAPSHOT, snapshot).putLong(SAVED_AT, time).apply();
        return time;
    }

    boolean onNativeSound(String event, float gain, float pan) {
        // Sounds are dropped unless the activity is resumed and focused, and false is returned to
        // the caller.
        if (!resumed || !windowFocused || audio == null) {
            return false;
        }
        return audio.play(event, gain, pan);
    }

    void onNativeMusic(int level, boolean boss, boolean elite, int chapterSong) {
        // Calls made off the main thread are re-posted to it with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(() -> onNativeMusic(level, boss, elite, chapterSong));
            return;
        }
        // These values are stored so that onResume can replay them to the audio.
        musicLevel = level;
        bossMusic = boss;
        eliteMusic = elite;
        chapterMusic = chapterSong;
        if (audio != null) {
            audio.music(level, boss, elite, chapterSong);
        }
    }

    void onNativeAudioSettings(float music, float effects, boolean muteAll, boolean voiceOn) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(() -> onNativeAudioSettings(music, effects, muteAll, voiceOn));
            return;
        }
        haveAudioSettings = true;
        musicVolume = music;
        effectsVolume = effects;
        muted = muteAll;
        voiceEnabled = voiceOn;
        if (audio != null) {
            audio.configure(music, effects, muteAll, voiceOn);
        }
    }

    void reportAudioFailure(RuntimeException ex) {
        // Only the first audio failure of each activity instance is logged.
        if (!audioFailureReported) {
            audioFailureReported = true;
            Log.w(TAG, "Audio playback request failed", ex);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (hasNativeGame()) {
            // The mode is refreshed before each event so InputState reads the event for the
            // current native mode; events it does not take fall through to the default handling.
            input.setMode(NativeGame.mode());
            if (input.onKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (hasNativeGame()) {
            input.setMode(NativeGame.mode());
            if (input.onGenericMotionEvent(event)) {
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    private static boolean isController(InputDevice device) {
        if (device == null) {
            return false;
        }
        int sources = device.getSources();
        // Each source constant is compared against the whole mask, so all of its bits must be
        // present.
        return (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    private void rememberController(int deviceId) {
        if (inputManager != null && isController(inputManager.getInputDevice(deviceId))) {
            controllers.add(deviceId);
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        rememberController(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        // Removing and re-checking drops a device that is no longer a controller. Only a controller
        // that stops being one triggers a pause.
        boolean wasController = controllers.remove(deviceId);
        rememberController(deviceId);
        if (wasController && !controllers.contains(deviceId)) {
            pauseAndSave();
            if (gameView != null) {
                gameView.invalidate();
            }
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only the removal of a recorded controller pauses the game; other devices are ignored.
        if (controllers.remove(deviceId)) {
            pauseAndSave();
            if (gameView != null) {
                gameView.invalidate();
            }
        }
    }

    private void hideSystemBars() {
        // API 30 and later use WindowInsetsController, and older versions use the immersive-sticky
        // flags; in both cases a swipe shows the bars only for a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
