/*
 * Manages a game's audio on Android. Short uncompressed WAV effects are checked and loaded into a
 * SoundPool on a background thread, then played with an equal-power pan. Music tracks stream
 * through looping MediaPlayers that crossfade between a current and an outgoing slot, and music is
 * ducked while voice clips play. Audio focus is handled with a few timed retries, and settings are
 * saved to SharedPreferences. Maps, tracks and flags change on the main looper: public calls from
 * other threads re-post themselves, and the asset worker hands its results back by posting. A 16
 * ms tick drives fades, ducking and stream expiry. Nothing plays until resume(), and close() ends
 * all use.
 */
package com.pelsavia.caseoh;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Short WAV samples are preloaded into SoundPool and played with an equal-power
 * stereo pan. Soundtrack WAVs stream through separate MediaPlayers.
 * Audio focus, lifecycle, persistence, and shutdown are owned here.
 */
public final class GameAudio implements AutoCloseable {
    private static final String TAG = "CaseohAudio";
    /**
     * Indexed by chapter minus one in music(). These names are also in MUSIC_IDS, so they are
     * streamed rather than preloaded.
     */
    private static final String[] CHAPTERS = {"theme_grocery", "theme_horror", "theme_bunker", "theme_cards"};
    /**
     * Normalized ids that are streamed as music. preloadEffects skips them, and selectTrack
     * ignores any id outside the set. The set holds 4 + 1 + 10 + 5 + 3 = 23 names.
     */
    private static final Set<String> MUSIC_IDS = musicIds();
    /**
     * The tick adds its clamped dt to fadeElapsed until this length is reached.
     */
    private static final long FADE_MS = 750L;
    /**
     * Used both as the SoundPool stream limit and as the cap on the streams list, beyond which
     * play() stops an older stream.
     */
    private static final int MAX_STREAMS = 24;
    /**
     * Ceiling on decoded PCM bytes. For example, 16-bit stereo at 44100 Hz is 176400 bytes per
     * second, so about 5.9 seconds fits.
     */
    private static final int SOUNDPOOL_LIMIT = 1024 * 1024;

    /**
     * Callbacks and re-posted public calls all run here, which keeps state changes on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AssetManager assets;
    private final SharedPreferences preferences;
    private final AudioManager audioManager;
    /**
     * Shared by the focus request and every music player.
     */
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    /**
     * A single worker keeps asset I/O off the main thread and loads files one at a time. close()
     * calls shutdownNow, which interrupts it.
     */
    private final ExecutorService assetWorker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "CaseohAudioAssets"); thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY + 1);
        return thread;
    });
    /**
     * Keyed by the normalized name that play() looks up.
     */
    private final Map<String, Sample> samples = new HashMap<>();
    private final Map<Integer, Sample> samplesById = new HashMap<>();
    /**
     * Holds SoundPool load statuses that arrive before the worker's post has registered the
     * sample. The registration post consumes them.
     */
    private final Map<Integer, Integer> earlyLoadResults = new HashMap<>();
    /**
     * Effects believed to be playing. The list drives voice exclusivity, the stream cap and live
     * volume changes, and keeps the tick alive.
     */
    private final ArrayList<Stream> streams = new ArrayList<>();
    /**
     * Last playback position for each track name, saved on pause and release and used to seek when
     * the track is prepared again.
     */
    private final Map<String, Integer> musicPositions = new HashMap<>();
    /**
     * Failure count per track name. The first failure gets a delayed retry; after a second one,
     * the fallback is used instead.
     */
    private final Map<String, Integer> musicFailures = new HashMap<>();
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::focusChanged;

    /**
     * Null until initialize() runs, and null again after close().
     */
    private SoundPool pool;
    /**
     * current fades toward full power and outgoing toward zero, so at most two players exist.
     */
    private Track current, outgoing;
    private AudioFocusRequest focusRequest;
    /**
     * A null requestedTrack means music should stop.
     */
    private String requestedTrack = "music_menu", fallbackTrack = "music_menu";
    /**
     * duckGain scales music volume; 1 means no ducking.
     */
    private float musicVolume, effectsVolume, duckGain = 1f;
    private long fadeElapsed;
    private volatile boolean closed;
    /**
     * lifecyclePaused starts true, so nothing plays before resume(). focusRequested means a
     * granted request is held. focusBlocked follows a permanent loss and is cleared by resume,
     * unmute or a focus gain.
     */
    private boolean muted, voiceEnabled, lifecyclePaused = true, focusAllowed, focusRequested, focusBlocked, focusRetryScheduled, fading, tickScheduled;
    /**
     * Capped at 4 per resume or unmute by scheduleFocusRetry.
     */
    private int focusRetries;
    /**
     * A lastTick of 0 makes the next tick use a nominal 16 ms step.
     */
    private long lastTick, duckUntil;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Cleared first so that scheduleTick at the end can post again.
            tickScheduled = false;
            // Returns without rescheduling. ensurePlayback restarts the tick once playback can
            // resume.
            if (closed || lifecyclePaused || muted || !focusAllowed) return;
            long now = SystemClock.uptimeMillis();
            // The step is clamped to 1–64 ms, so a 200 ms stall advances fades by only 64 ms.
            long dt = lastTick == 0 ? 16 : Math.max(1, Math.min(64, now - lastTick));
            lastTick = now;
            pruneStreams(now);
            float targetDuck = now < duckUntil ? .35f : 1f;
            // Approaches the target exponentially, with a 42 ms time constant when dropping and
            // 240 ms when rising. Example: falling from 1 with dt 16 gives 1 − 0.65 × 0.317 ≈
            // 0.794.
            duckGain += (targetDuck - duckGain) * (float) (1 - Math.exp(-dt / (targetDuck < duckGain ? 42.0 : 240.0)));
            // Snapping within 0.002 lets duckGain reach exactly 1, so the reschedule condition
            // below can end the tick.
            if (Math.abs(duckGain - targetDuck) < .002f) duckGain = targetDuck;
            if (fading) {
                fadeElapsed = Math.min(FADE_MS, fadeElapsed + dt);
                // Smoothstep easing: t = 0.25 gives 0.156, and t = 0.5 gives 0.5.
                float t = fadeElapsed / (float) FADE_MS, eased = t * t * (3f - 2f * t);
                for (Track track : new Track[]{current, outgoing}) if (track != null) track.power = track.fromPower + (track.targetPower - track.fromPower) * eased;
                if (fadeElapsed >= FADE_MS) {
                    fading = false;
                    // Once the fade ends, a track aimed at zero is released and its position
                    // saved.
                    if (outgoing != null && outgoing.targetPower == 0f) { releaseTrack(outgoing); outgoing = null; }
                    if (current != null && current.targetPower == 0f) { releaseTrack(current); current = null; }
                }
            }
            applyMusicVolumes();
            // Keeps ticking only while a fade, an effect, a duck or recovery from a duck is still
            // pending.
            if (fading || !streams.isEmpty() || now < duckUntil || duckGain != 1f) scheduleTick();
        }
    };
    /**
     * Posted by scheduleFocusRetry; it clears its flag so another retry can be queued if focus is
     * still refused.
     */
    private final Runnable retryFocus = () -> {
        focusRetryScheduled = false;
        if (!closed && !lifecyclePaused && !muted && !focusBlocked) ensurePlayback();
    };

    /**
     * Reads saved settings, clamped through unit(). The SoundPool and focus request are built on
     * the main thread.
     */
    public GameAudio(Context context) {
        Context app = context.getApplicationContext();
        assets = app.getAssets();
        preferences = app.getSharedPreferences("caseoh_audio", Context.MODE_PRIVATE);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        musicVolume = unit(preferences.getFloat("music_volume", .45f));
        effectsVolume = unit(preferences.getFloat("effects_volume", .85f));
        muted = preferences.getBoolean("muted", false);
        voiceEnabled = preferences.getBoolean("voice_enabled", true);
        if (onMain()) initialize(); else handler.post(this::initialize);
    }

    private static Set<String> musicIds() {
        Set<String> ids = new HashSet<>(Arrays.asList(CHAPTERS));
        ids.add("music_menu");
        for (int i = 1; i <= 10; i++) ids.add("music_" + i);
        for (int i = 1; i <= 5; i++) ids.add("boss_" + i);
        for (int i = 1; i <= 3; i++) ids.add("elite_" + i);
        return ids;
    }
    private boolean onMain() { return Looper.myLooper() == handler.getLooper(); }
    /**
     * Maps NaN or infinity to 0 and clamps everything else to [0, 1].
     */
    private static float unit(float value) { return Float.isNaN(value) || Float.isInfinite(value) ? 0f : Math.max(0f, Math.min(1f, value)); }
    /**
     * Null becomes an empty key. Example: "Hit.WAV" becomes "hit".
     */
    private static String normalized(String id) {
        if (id == null) return "";
        String key = id.toLowerCase(Locale.ROOT);
        return key.endsWith(".wav") ? key.substring(0, key.length() - 4) : key;
    }

    /**
     * Returns early once a pool exists, so a repeated or posted call does nothing. With
     * pause-when-ducked set, duck requests reach focusChanged, which treats every non-gain change
     * as a pause.
     */
    private void initialize() {
        if (closed || pool != null) return;
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener, handler).build();
        SoundPool loaded = new SoundPool.Builder().setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        pool = loaded;
        // The listener re-posts to the main thread. The pool != source check drops callbacks from
        // a pool that has since been released.
        loaded.setOnLoadCompleteListener((source, sampleId, status) -> handler.post(() -> {
            if (closed || pool != source) return;
            Sample sample = samplesById.get(sampleId);
            if (sample == null) earlyLoadResults.put(sampleId, status);
            else markLoaded(sample, status);
        }));
        // The worker receives this pool instance, so its posts can tell whether the pool was
        // replaced.
        assetWorker.execute(() -> preloadEffects(loaded));
        // Catches up if resume() ran before this posted initialize, when no focus request existed
        // yet.
        if (!lifecyclePaused && !muted) ensurePlayback();
    }

    /**
     * Names are sorted so the load order is fixed. Each header is inspected first, so files that
     * are not 16-bit PCM or are too large are rejected before SoundPool sees them.
     */
    private void preloadEffects(SoundPool loaded) {
        try {
            String[] names = assets.list("audio");
            if (names == null) return;
            Arrays.sort(names);
            for (String name : names) {
                // Checking closed and interrupt on each file lets shutdownNow stop the loop
                // between files.
                if (closed || Thread.currentThread().isInterrupted()) return;
                if (!name.toLowerCase(Locale.ROOT).endsWith(".wav")) continue;
                String id = normalized(name);
                if (MUSIC_IDS.contains(id)) continue;
                try {
                    WavInfo info;
                    try (InputStream input = assets.open("audio/" + name)) { info = inspectWav(input); }
                    if (info.decodedBytes > SOUNDPOOL_LIMIT) {
                        Log.w(TAG, "Short sample exceeds SoundPool limit: " + name);
                        continue;
                    }
                    int sampleId;
                    try (AssetFileDescriptor descriptor = assets.openFd("audio/" + name)) {
                        // A close() during the header read stops loading before this pool is given
                        // more work.
                        if (closed) return;
                        sampleId = loaded.load(descriptor, 1);
                    }
                    // SoundPool returns 0 when it cannot accept the file.
                    if (sampleId <= 0) { Log.w(TAG, "SoundPool rejected " + name); continue; }
                    Sample sample = new Sample(id, sampleId, info.durationMs);
                    // Registration happens on the main thread, and any status that arrived early
                    // is applied at once.
                    handler.post(() -> {
                        if (closed || pool != loaded) return;
                        samples.put(sample.name, sample);
                        samplesById.put(sample.sampleId, sample);
                        Integer status = earlyLoadResults.remove(sample.sampleId); if (status != null) markLoaded(sample, status);
                    });
                } catch (IOException | RuntimeException error) {
                    // Errors are per file, so one bad WAV does not stop the rest.
                    if (!closed) Log.w(TAG, "Cannot load audio/" + name + "; WAVs must be uncompressed", error);
                }
            }
        } catch (IOException error) { if (!closed) Log.w(TAG, "Cannot enumerate audio assets", error); }
    }

    private void markLoaded(Sample sample, int status) {
        // SoundPool reports 0 for a successful load; any other status leaves the sample
        // unplayable.
        sample.ready = status == 0;
        if (!sample.ready) Log.w(TAG, "Audio decoder rejected " + sample.name + ": " + status);
    }

    /**
     * Plays one preloaded effect. The pan position is clamped to [-1, 1] and converted
     * to an equal-power stereo pan. Returns whether the effect started.
     */
    public boolean play(String name, float volume, float panPosition) {
        // Does not re-post, because it must return a result. It fails at once when off the main
        // thread, paused, muted, without focus, or before the pool exists.
        if (!onMain() || closed || lifecyclePaused || muted || pool == null || !focusAllowed) return false;
        String id = normalized(name);
        Sample sample = samples.get(id);
        float requested = unit(volume);
        // Voice samples are refused while voice is off, and so is any request that would be
        // silent.
        if (sample == null || !sample.ready || (sample.voice && !voiceEnabled) || requested <= 0f || effectsVolume <= 0f) return false;
        long now = SystemClock.uptimeMillis();
        pruneStreams(now);
        // Only one voice plays at a time; a second one is refused, not queued.
        if (sample.voice) for (Stream active : streams) if (active.voice) return false;
        float position = Float.isNaN(panPosition) || Float.isInfinite(panPosition) ? 0f : Math.max(-1f, Math.min(1f, panPosition));
        // Maps pan −1..1 onto 0..π/2. Centre gives π/4, where cos and sin are both ≈ 0.707, so
        // left² + right² equals requested².
        double angle = (position + 1f) * Math.PI / 4.0;
        float left = requested * (float) Math.cos(angle);
        float right = requested * (float) Math.sin(angle);
        int streamId;
        try {
            // Voice clips get priority 3 against 1 for other effects. Playback does not loop and
            // uses normal rate.
            streamId = pool.play(sample.sampleId, left * effectsVolume, right * effectsVolume,
                    sample.voice ? 3 : 1, 0, 1f);
        } catch (RuntimeException error) {
            Log.w(TAG, "Playback rejected: " + id, error); return false;
        }
        if (streamId <= 0) return false;
        // Over the cap, the oldest non-voice stream is stopped, or the oldest stream of all if
        // every one is a voice.
        if (streams.size() >= MAX_STREAMS) {
            Stream victim = streams.get(0);
            for (Stream active : streams) if (!active.voice) { victim = active; break; }
            pool.stop(victim.streamId);
            streams.remove(victim);
        }
        // The end time is estimated from the WAV duration plus 120 ms. pruneStreams expires
        // entries by this time, not by real completion.
        streams.add(new Stream(streamId, sample.voice, now + sample.durationMs + 120L, left, right));
        // Music volume drops at once to at most 0.55, and the tick then eases it toward 0.35 until
        // the voice ends.
        if (sample.voice) { duckUntil = Math.max(duckUntil, now + sample.durationMs + 120L); duckGain = Math.min(duckGain, .55f); applyMusicVolumes(); }
        scheduleTick();
        return true;
    }

    /** Selects the chapter, boss, elite, or generic track. -1 selects the menu track; lower values stop music. */
    public void music(int level, boolean bossAlive, boolean elite, int chapter) {
        // Calls from other threads are re-posted to the main thread.
        if (!onMain()) { handler.post(() -> music(level, bossAlive, elite, chapter)); return; }
        if (closed) return;
        // Below -1 the value is null, which stops music; -1 gives the menu track. Otherwise level
        // is clamped to 9, so level 0 gives music_1 and level 12 gives music_10.
        String fallback = level < -1 ? null : level < 0 ? "music_menu" : "music_" + (Math.min(9, level) + 1);
        // For level 7: a boss gives boss_4 (7/2+1), an elite gives elite_2 (7%3+1). The chapter is
        // clamped to 4 and indexes CHAPTERS; chapter 0 or below uses the fallback.
        String desired = level >= 0 ? bossAlive ? "boss_" + (Math.min(9, level) / 2 + 1)
                : elite ? "elite_" + (Math.min(9, level) % 3 + 1)
                : chapter > 0 ? CHAPTERS[Math.min(CHAPTERS.length, chapter) - 1] : fallback : fallback;
        // Updated even when the desired track is unchanged, so a failed track falls back to the
        // latest level's track.
        fallbackTrack = fallback;
        // Repeating the same request costs nothing, so callers may call this every frame.
        if (Objects.equals(requestedTrack, desired)) return;
        requestedTrack = desired;
        // When playback is blocked, the request is only stored, and ensurePlayback applies it
        // later.
        if (!lifecyclePaused && !muted && focusAllowed) selectTrack(desired);
    }

    /**
     * Async callbacks use this to ignore a track that was released or pushed out of both slots.
     */
    private boolean live(Track track) { return !closed && track != null && !track.released && (track == current || track == outgoing); }
    /**
     * A null request fades both tracks to zero, and the tick releases them when the fade ends.
     */
    private void selectTrack(String desired) {
        if (desired == null) { if (current != null) { current.fromPower = current.power; current.targetPower = 0f; } if (outgoing != null) { outgoing.fromPower = outgoing.power; outgoing.targetPower = 0f; } startFade(); return; }
        if (!MUSIC_IDS.contains(desired)) return;
        // Pins both powers where they are now, so new targets start from what is audible.
        freezeFade();
        // Requesting the current track again restarts it if it was paused and fades it back to
        // full.
        if (current != null && desired.equals(current.name)) { startTrack(current); beginTransition(); return; }
        // If the request matches the outgoing track, the slots swap and the crossfade reverses
        // from the present powers.
        if (outgoing != null && desired.equals(outgoing.name)) {
            Track swap = current; current = outgoing; outgoing = swap; beginTransition(); return;
        }
        // Only two slots exist: the louder track, or the one still loading, stays as outgoing and
        // the other is released.
        if (current != null && outgoing != null) {
            if (outgoing.power > current.power || !current.prepared) { releaseTrack(current); current = outgoing; }
            else releaseTrack(outgoing);
            outgoing = null;
        }
        // The old current becomes outgoing, and the new track starts at power 0.
        outgoing = current;
        Track next = new Track(desired); current = next;
        // The descriptor is opened on the worker and the player is built on the main thread. After
        // close, a null descriptor makes prepareTrack return at once.
        assetWorker.execute(() -> {
            AssetFileDescriptor descriptor = null;
            try {
                if (!closed) descriptor = assets.openFd("audio/" + next.name + ".wav");
                AssetFileDescriptor ready = descriptor;
                handler.post(() -> prepareTrack(next, ready));
            } catch (IOException | RuntimeException error) { closeDescriptor(descriptor); handler.post(() -> trackFailed(next, error)); }
        });
    }
    private void freezeFade() { fading = false; fadeElapsed = 0; if (current != null) { current.fromPower = current.power; current.targetPower = current.power; } if (outgoing != null) { outgoing.fromPower = outgoing.power; outgoing.targetPower = outgoing.power; } }
    private void prepareTrack(Track track, AssetFileDescriptor descriptor) {
        // The track may have been replaced while its file was opening, so the descriptor is closed
        // and nothing is built.
        if (!live(track) || descriptor == null) { closeDescriptor(descriptor); return; }
        MediaPlayer player = new MediaPlayer(); track.player = player;
        player.setOnPreparedListener(ready -> {
            if (!live(track) || track.player != ready) return;
            track.prepared = true; ready.setLooping(true); applyVolume(track);
            int saved = musicPositions.getOrDefault(track.name, 0), duration = ready.getDuration();
            // Resumes from the saved position wrapped to the loop length. Example: 95000 ms in a
            // 60000 ms track seeks to 35000.
            if (saved > 0 && duration > 0) { track.seekPending = true; ready.seekTo(saved % duration, MediaPlayer.SEEK_CLOSEST); }
            else trackReady(track);
        });
        player.setOnSeekCompleteListener(source -> { if (live(track) && track.player == source) { track.seekPending = false; trackReady(track); } });
        // Returning true marks the error as handled.
        player.setOnErrorListener((source, what, extra) -> { if (live(track) && track.player == source) trackFailed(track, new IOException("MediaPlayer error " + what + '/' + extra)); return true; });
        try { player.setAudioAttributes(attributes); player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()); player.prepareAsync(); }
        catch (IOException | RuntimeException error) { trackFailed(track, error); }
        finally { closeDescriptor(descriptor); }
    }

    private void trackReady(Track track) {
        // A track prepared while music was stopped or blocked stays idle until ensurePlayback or a
        // new selection starts it.
        if (!live(track) || !track.prepared || track.seekPending || requestedTrack == null) return;
        if (lifecyclePaused || muted || !focusAllowed) return;
        startTrack(track);
        // Only the current slot starts the crossfade.
        if (track == current) beginTransition();
    }
    private void beginTransition() {
        if (current != null) { current.fromPower = current.power; current.targetPower = 1f; }
        if (outgoing != null) { outgoing.fromPower = outgoing.power; outgoing.targetPower = 0f; }
        // The fade waits until current is prepared and seeked; trackReady calls this again when
        // that happens.
        if (current != null && current.prepared && !current.seekPending) startFade();
    }
    /**
     * Resetting lastTick makes the first fade step measure real elapsed time.
     */
    private void startFade() { fading = true; fadeElapsed = 0; lastTick = SystemClock.uptimeMillis(); scheduleTick(); }
    private void startTrack(Track track) {
        // The started flag keeps start() from being called twice.
        if (!live(track) || !track.prepared || track.seekPending || track.started || lifecyclePaused || muted || !focusAllowed) return;
        try { applyVolume(track); track.player.start(); track.started = true; }
        catch (RuntimeException error) { trackFailed(track, error); }
    }
    private void rememberPosition(Track track) { if (track != null && track.prepared && track.player != null && !track.released) try { musicPositions.put(track.name, Math.max(0, track.player.getCurrentPosition())); } catch (RuntimeException ignored) { } }
    /**
     * Saves the position before release. The released flag makes repeat calls do nothing and makes
     * live() false.
     */
    private void releaseTrack(Track track) { if (track == null || track.released) return; rememberPosition(track); track.released = true; track.started = false; if (track.player != null) { track.player.release(); track.player = null; } }
    /**
     * When current fails, outgoing is promoted and faded back to full, or to zero if music was
     * stopped. A first failure retries after 1.5 s if the track is still requested; a second
     * switches to the fallback when nothing else is playing.
     */
    private void trackFailed(Track track, Exception error) {
        if (!live(track)) return; Log.w(TAG, "Cannot stream " + track.name, error);
        String name = track.name; musicFailures.put(name, musicFailures.getOrDefault(name, 0) + 1);
        releaseTrack(track);
        if (track == current) { current = outgoing; outgoing = null; if (current != null) { current.fromPower = current.power; current.targetPower = requestedTrack == null ? 0f : 1f; startFade(); } }
        else outgoing = null;
        if (musicFailures.get(name) <= 1) handler.postDelayed(() -> { if (!closed && !lifecyclePaused && !muted && focusAllowed && Objects.equals(requestedTrack, name)) selectTrack(name); }, 1500L);
        else if (current == null && fallbackTrack != null && !fallbackTrack.equals(name)) selectTrack(fallbackTrack);
    }
    /**
     * Pauses started players, saves their positions and stops the tick. The next tick starts with
     * the nominal step.
     */
    private void pauseTracks() { for (Track track : new Track[]{current, outgoing}) if (track != null && track.prepared && track.started && track.player != null) { try { track.player.pause(); } catch (RuntimeException ignored) { } track.started = false; rememberPosition(track); } handler.removeCallbacks(tick); tickScheduled = false; lastTick = 0; }
    /**
     * Uses the square root of power for an equal-power crossfade. Example: at power 0.5 with
     * volume 0.45 and no duck, the gain is 0.45 × 0.707 ≈ 0.318.
     */
    private void applyVolume(Track track) { if (track == null || !track.prepared || track.player == null || track.released) return; float volume = lifecyclePaused || muted || !focusAllowed ? 0f : musicVolume * duckGain * (float) Math.sqrt(Math.max(0f, track.power)); try { track.player.setVolume(volume, volume); } catch (RuntimeException ignored) {} }
    private void applyMusicVolumes() { applyVolume(current); applyVolume(outgoing); }
    private void pruneStreams(long now) { Iterator<Stream> iterator = streams.iterator(); while (iterator.hasNext()) if (iterator.next().endsAt <= now) iterator.remove(); }
    /**
     * duckUntil is always cleared. duckGain resets only when all effects stop, so after stopping
     * voices only, the tick eases it back.
     */
    private void stopEffects(boolean voicesOnly) { for (Iterator<Stream> iterator = streams.iterator(); iterator.hasNext();) { Stream stream = iterator.next(); if (voicesOnly && !stream.voice) continue; if (pool != null) pool.stop(stream.streamId); iterator.remove(); } duckUntil = 0; if (!voicesOnly) duckGain = 1f; }
    private void scheduleTick() { if (!closed && !tickScheduled && !lifecyclePaused && !muted && focusAllowed) { tickScheduled = true; handler.postDelayed(tick, 16L); } }
    /**
     * A held request returns the cached result. A grant cancels pending retries and resets the
     * retry count.
     */
    private boolean requestFocus() { if (closed || lifecyclePaused || muted || focusBlocked || audioManager == null || focusRequest == null) return false; if (focusRequested) return focusAllowed; try { focusAllowed = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; } catch (RuntimeException error) { Log.w(TAG, "Audio focus unavailable", error); return false; } focusRequested = focusAllowed; if (focusAllowed) { handler.removeCallbacks(retryFocus); focusRetryScheduled = false; focusRetries = 0; } return focusAllowed; }
    /**
     * Allows up to 4 retries, 250 ms apart, per resume or unmute.
     */
    private void scheduleFocusRetry() {
        if (closed || lifecyclePaused || muted || focusBlocked || focusRequested || focusRetryScheduled
                || focusRetries >= 4 || audioManager == null) return;
        focusRetries++; focusRetryScheduled = true; handler.postDelayed(retryFocus, 250L);
    }

    private void abandonFocus() {
        handler.removeCallbacks(retryFocus); focusRetryScheduled = false;
        focusAllowed = false;
        // The platform request is abandoned only if one was granted.
        if (focusRequested && audioManager != null && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        focusRequested = false;
    }
    /**
     * A gain resumes playback. Any loss pauses music and stops effects; a permanent loss also
     * blocks retries until resume, unmute or a later gain.
     */
    private void focusChanged(int change) {
        if (!onMain()) { handler.post(() -> focusChanged(change)); return; }
        if (closed) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (lifecyclePaused || muted) return;
            focusAllowed = true; focusRequested = true; focusBlocked = false; ensurePlayback();
        } else {
            focusAllowed = false; pauseTracks(); stopEffects(false);
            if (change == AudioManager.AUDIOFOCUS_LOSS) { focusBlocked = true; abandonFocus(); }
        }
    }
    /**
     * The common resume path: gain focus, choose a track, start prepared players, then restart
     * fades and the tick.
     */
    private void ensurePlayback() {
        if (!requestFocus()) { scheduleFocusRetry(); return; }
        // A track that failed more than once is replaced by the fallback.
        String desired = requestedTrack != null && musicFailures.getOrDefault(requestedTrack, 0) > 1 ? fallbackTrack : requestedTrack;
        // With no music wanted, both players are released at once without a fade.
        if (desired == null) { releaseTrack(current); releaseTrack(outgoing); current = outgoing = null; fading = false; return; }
        if (!Objects.equals(desired, current == null ? null : current.name)) selectTrack(desired);
        startTrack(outgoing); startTrack(current);
        // A current track that is ready but not yet aimed at full power begins its crossfade here.
        if (current != null && current.prepared && !current.seekPending && current.targetPower != 1f) beginTransition();
        lastTick = SystemClock.uptimeMillis(); applyMusicVolumes(); scheduleTick();
    }

    /** Persists and applies the current music and effects levels. */
    public void setVolumes(float newMusicVolume, float newEffectsVolume) {
        if (!onMain()) { handler.post(() -> setVolumes(newMusicVolume, newEffectsVolume)); return; }
        if (closed) return;
        float music = unit(newMusicVolume), effects = unit(newEffectsVolume);
        // Unchanged values skip the preference write.
        if (musicVolume == music && effectsVolume == effects) return;
        musicVolume = music; effectsVolume = effects; persist(); applyMusicVolumes();
        // Live streams are rescaled from their stored pan gains, so a new effects level takes
        // effect mid-sound.
        if (pool != null) for (Stream stream : streams) pool.setVolume(stream.streamId, stream.left * effectsVolume, stream.right * effectsVolume);
    }

    /** Persists mute. Unmuting requests focus and resumes playback. */
    public void setMuted(boolean value) {
        if (!onMain()) { handler.post(() -> setMuted(value)); return; }
        if (closed || muted == value) return;
        muted = value; persist();
        // Muting also gives up focus. Unmuting clears the block and the retry count before trying
        // again.
        if (muted) { pauseTracks(); stopEffects(false); abandonFocus(); }
        else { focusBlocked = false; focusRetries = 0; ensurePlayback(); }
    }

    public void setVoiceEnabled(boolean value) {
        if (!onMain()) { handler.post(() -> setVoiceEnabled(value)); return; }
        if (closed || voiceEnabled == value) return;
        // Turning voice off stops voice clips and schedules a tick so any duck eases back.
        voiceEnabled = value; persist(); if (!value) { stopEffects(true); scheduleTick(); }
    }

    /** Applies all persistent audio choices: volumes first, then voice, then mute. */
    public void configure(float newMusicVolume, float newEffectsVolume, boolean newMuted, boolean newVoiceEnabled) {
        if (!onMain()) { handler.post(() -> configure(newMusicVolume, newEffectsVolume, newMuted, newVoiceEnabled)); return; }
        // Mute comes last, so an unmute's ensurePlayback already uses the new volumes and voice
        // setting.
        setVolumes(newMusicVolume, newEffectsVolume); setVoiceEnabled(newVoiceEnabled); setMuted(newMuted);
    }

    public float getMusicVolume() { return musicVolume; }
    public float getEffectsVolume() { return effectsVolume; }
    public boolean isMuted() { return muted; }
    public boolean isVoiceEnabled() { return voiceEnabled; }
    /**
     * Writes all four settings together; apply() saves them asynchronously.
     */
    private void persist() { preferences.edit().putFloat("music_volume", musicVolume).putFloat("effects_volume", effectsVolume).putBoolean("muted", muted).putBoolean("voice_enabled", voiceEnabled).apply(); }

    /** Pauses audio and releases focus. */
    public void pause() {
        if (!onMain()) { handler.post(this::pause); return; }
        if (closed) return;
        // Flags the pause before the rest, so scheduleTick and ensurePlayback stay idle.
        lifecyclePaused = true; pauseTracks(); stopEffects(false); abandonFocus();
    }

    /** Requests focus and resumes lifecycle-paused playback. Preference-muted audio stays silent. */
    public void resume() {
        if (!onMain()) { handler.post(this::resume); return; }
        if (closed) return;
        // Clears a permanent-loss block and the retry count, so focus is requested afresh.
        lifecyclePaused = false; focusBlocked = false; focusRetries = 0; ensurePlayback();
    }

    public void setPaused(boolean value) { if (value) pause(); else resume(); }

    /** Releases every platform resource exactly once. Further controller calls are ignored. */
    @Override public void close() {
        if (!onMain()) { handler.post(this::close); return; }
        if (closed) return;
        // Playback stops and focus is released before closed is set. Afterwards, posted callbacks
        // and the worker loop see closed and stop.
        lifecyclePaused = true; pauseTracks(); stopEffects(false); abandonFocus(); closed = true; handler.removeCallbacks(tick); tickScheduled = false;
        releaseTrack(current); releaseTrack(outgoing); current = outgoing = null;
        // Interrupts the worker; its loop checks the interrupt and closed between files.
        assetWorker.shutdownNow();
        if (pool != null) { pool.release(); pool = null; }
        samples.clear(); samplesById.clear(); earlyLoadResults.clear();
    }

    private static void closeDescriptor(AssetFileDescriptor descriptor) { if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {} }
    private static final class WavInfo { final long decodedBytes, durationMs; WavInfo(long bytes, long duration) { decodedBytes = bytes; durationMs = duration; } }
    /**
     * A sample counts as a voice when its name starts with "caseoh_".
     */
    private static final class Sample { final String name; final int sampleId; final long durationMs; final boolean voice; boolean ready; Sample(String name, int id, long duration) { this.name = name; sampleId = id; durationMs = duration; voice = name.startsWith("caseoh_"); } }
    /**
     * power, fromPower and targetPower lie in 0..1 and are driven by the tick's fade.
     */
    private static final class Track { final String name; MediaPlayer player; float power, fromPower, targetPower; boolean prepared, started, seekPending, released; Track(String name) { this.name = name; } }
    /**
     * left and right are pan gains before the effects volume is applied, so setVolumes can rescale
     * them.
     */
    private static final class Stream { final int streamId; final boolean voice; final long endsAt; final float left, right; Stream(int id, boolean voice, long endsAt, float left, float right) { streamId = id; this.voice = voice; this.endsAt = endsAt; this.left = left; this.right = right; } }

    /**
     * Walks the RIFF chunks and needs a PCM 16-bit mono or stereo "fmt " chunk before "data". Size
     * is rounded down to whole frames and duration rounded up. Example: 88200 stereo bytes at
     * 44100 Hz give 22050 frames and 500 ms.
     */
    private static WavInfo inspectWav(InputStream input) throws IOException {
        byte[] header = readBytes(input, 12);
        if (!fourcc(header, 0, "RIFF") || !fourcc(header, 8, "WAVE")) throw new IOException("Not a WAV");
        int format = 0, channels = 0, rate = 0, bits = 0;
        // Gives up once 64 KiB of metadata has been scanned without finding the data chunk.
        for (long offset = 12; offset < 65_536; ) {
            byte[] chunk = readBytes(input, 8); long size = little32(chunk, 4); offset += 8;
            if (fourcc(chunk, 0, "fmt ")) {
                if (size < 16 || size > 65_536) throw new IOException("Invalid WAV format");
                // Reads the standard fmt fields: format tag at 0, channels at 2, sample rate at 4
                // and bits per sample at 14.
                byte[] fmt = readBytes(input, (int) size); format = little16(fmt, 0); channels = little16(fmt, 2); rate = (int) little32(fmt, 4); bits = little16(fmt, 14);
            } else if (fourcc(chunk, 0, "data")) {
                if (format != 1 || channels < 1 || channels > 2 || bits != 16 || rate <= 0) throw new IOException("Unsupported WAV format");
                long samplesPerChannel = size / ((long) channels * 2);
                return new WavInfo((long) channels * samplesPerChannel * 2, Math.max(1, (samplesPerChannel * 1000 + rate - 1) / rate));
            } else skipBytes(input, size);
            // RIFF chunks are padded to an even size, so an odd chunk is followed by one pad byte.
            if ((size & 1) != 0) skipBytes(input, 1); offset += size;
        }
        throw new IOException("WAV metadata too large");
    }

    /**
     * Loops over short reads and throws if the stream ends before count bytes.
     */
    private static byte[] readBytes(InputStream input, int count) throws IOException {
        byte[] bytes = new byte[count]; int offset = 0;
        while (offset < count) {
            int read = input.read(bytes, offset, count - offset);
            if (read < 0) throw new IOException("Truncated WAV header");
            if (read != 0) offset += read;
        }
        return bytes;
    }

    /**
     * skip() may return 0 without meaning end of stream, so one byte is read to tell the two cases
     * apart.
     */
    private static void skipBytes(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            if (skipped <= 0) {
                if (input.read() < 0) throw new IOException("Truncated WAV chunk");
                skipped = 1;
            }
            count -= skipped;
        }
    }
    private static boolean fourcc(byte[] bytes, int offset, String value) { for (int i = 0; i < 4; i++) if (bytes[offset + i] != (byte) value.charAt(i)) return false; return true; }
    private static int little16(byte[] bytes, int offset) { return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8); }
    /**
     * Returned as a long, so chunk sizes of 2^31 or more stay positive.
     */
    private static long little32(byte[] bytes, int offset) { return (bytes[offset] & 255L) | ((bytes[offset + 1] & 255L) << 8) | ((bytes[offset + 2] & 255L) << 16) | ((bytes[offset + 3] & 255L) << 24); }
}
