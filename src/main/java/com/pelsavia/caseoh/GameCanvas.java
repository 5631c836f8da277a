/*
 * Loads a sprite atlas plus ten background and ten terrain bitmaps from the app's assets when
 * constructed. It then replays little-endian command frames onto an Android Canvas: an eight-byte
 * header gives the logical size, and a stream of int opcodes with their operands follows. The draw
 * method fits the logical area into the target with uniform scaling and centring, then sends each
 * command to helper methods for sprites, backgrounds, tiled terrain and cached text layouts.
 * Malformed input stops the frame at that point, logs at most one warning per second and restores
 * the canvas state. Drawing and closing are synchronized because they share the paints, rects and
 * caches; once closed, draw only clears to black.
 */
package com.pelsavia.caseoh;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded Android 2D canvas adapter that draws little-endian presentation
 * command frames using preloaded sprite, background and terrain bitmaps.
 */
public final class GameCanvas implements AutoCloseable {
    private static final String TAG = "CaseOhGameCanvas";

    /**
     * Sizes the four per-world arrays and the asset loop, which loads files numbered 1 through 10;
     * world indices in commands must be 0 to 9.
     */
    private static final int WORLD_COUNT = 10;
    /**
     * Per-frame command cap; a frame that reaches it is rejected without finishing, even if an END
     * command would have followed.
     */
    private static final int MAX_FRAME_COMMANDS = 20_000;
    /**
     * Upper bound on a single text payload, which bounds the byte array allocated for each text
     * command.
     */
    private static final int MAX_TEXT_BYTES = 64 * 1024;
    private static final int TEXT_CACHE_LIMIT = 384;

    /**
     * Font indices are clamped into this table, so an index of -5 draws at 10 and an index of 99
     * draws at 68.
     */
    private static final float[] FONT_SIZES = {10f, 12f, 16f, 24f, 40f, 68f};
    private static final Typeface GAME_FONT =
            Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    private final Bitmap[] backgrounds = new Bitmap[WORLD_COUNT];
    private final Bitmap[] terrain = new Bitmap[WORLD_COUNT];
    private final BitmapShader[] terrainShaders = new BitmapShader[WORLD_COUNT];
    /**
     * Last origin applied to each terrain shader's local matrix; NaN at start so the first
     * comparison always differs and forces the matrix to be set.
     */
    private final float[] terrainOriginX = new float[WORLD_COUNT];
    private final float[] terrainOriginY = new float[WORLD_COUNT];

    /**
     * These paints and rects are reused across commands to avoid allocating during draw, which
     * makes them shared mutable state guarded by the synchronized methods.
     */
    private final Paint fillPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint bitmapPaint = new Paint();
    private final Paint terrainPaint = new Paint();
    private final Rect sourceRect = new Rect();
    private final RectF destinationRect = new RectF();
    private final Matrix terrainMatrix = new Matrix();
    /**
     * Access-ordered map (third argument true), so reads refresh an entry; after a put that makes
     * the size 385, the least recently used layout is evicted.
     */
    private final LinkedHashMap<TextKey, StaticLayout> textLayouts =
            new LinkedHashMap<TextKey, StaticLayout>(TEXT_CACHE_LIMIT, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<TextKey, StaticLayout> eldest) {
                    return size() > TEXT_CACHE_LIMIT;
                }
            };

    /**
     * Atlas that every sprite command samples from; null after close.
     */
    private Bitmap sprites;
    private boolean closed;
    /**
     * Uptime in milliseconds of the last logged protocol warning, starting at 0.
     */
    private long lastProtocolWarning;

    /** Decode bounded assets eagerly at construction and never during draw. */
    public GameCanvas(Context context) {
        // Anti-aliasing, bitmap filtering and dithering stay off so scaled pixel art keeps hard
        // edges.
        fillPaint.setAntiAlias(false);
        fillPaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setColor(Color.WHITE);
        terrainPaint.setAntiAlias(false);
        terrainPaint.setFilterBitmap(false);
        terrainPaint.setDither(false);

        // Assets are read through the application context.
        AssetManager assets = context.getApplicationContext().getAssets();
        try {
            sprites = decode(assets, "sprites.png", 1);
            for (int index = 0; index < WORLD_COUNT; index++) {
                // Backgrounds decode at sample size 2, halving each dimension (1920x1080 becomes
                // 960x540); they are stretched to the destination rect when drawn in any case.
                backgrounds[index] = decode(assets, "bg_" + (index + 1) + ".png", 2);
                terrain[index] = decode(assets, "terrain_" + (index + 1) + ".png", 1);
                // Repeat tiling on both axes lets a terrain rect of any size fill from one bitmap.
                terrainShaders[index] = new BitmapShader(
                        terrain[index], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                terrainOriginX[index] = Float.NaN;
                terrainOriginY[index] = Float.NaN;
            }
        } catch (RuntimeException error) {
            // A failed decode leaves earlier bitmaps loaded, so close recycles them before
            // rethrowing; close skips the null slots not yet filled.
            close();
            throw error;
        }
    }

    /**
     * Decodes without density scaling into ARGB_8888. A missing asset (IOException) or a null or
     * zero-sized result becomes an IllegalStateException naming the file.
     */
    private static Bitmap decode(AssetManager assets, String name, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = assets.open(name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                throw new IllegalStateException("Invalid game image: " + name);
            }
            return bitmap;
        } catch (IOException error) {
            throw new IllegalStateException("Missing game image: " + name, error);
        }
    }

    /**
     * A target width or height of zero or less falls back to the canvas's own size.
     */
    public synchronized void draw(
            Canvas canvas,
            ByteBuffer frame,
            int targetWidth,
            int targetHeight
    ) {
        // Clearing comes before any validation, so a null, short or rejected frame still leaves a
        // black canvas.
        canvas.drawColor(Color.BLACK);
        // Header: logical width and height as two floats.
        if (frame == null || closed || frame.limit() < 8) {
            return;
        }

        // Works on a duplicate so the caller's position and byte order are untouched, and reads
        // from index 0 whatever the caller's position is.
        ByteBuffer buffer = frame.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(0);
        float logicalWidth = buffer.getFloat();
        float logicalHeight = buffer.getFloat();
        if (!validSize(logicalWidth, logicalHeight)) {
            warnProtocol("Invalid logical frame dimensions");
            return;
        }

        int width = targetWidth > 0 ? targetWidth : canvas.getWidth();
        int height = targetHeight > 0 ? targetHeight : canvas.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // Uniform fit: logical 320x180 into 1080x1920 gives min(3.375, 10.667) = 3.375, so the
        // content is 1080x607.5 and is centred with a vertical offset of (1920 - 607.5) / 2 =
        // 656.25.
        float scale = Math.min(width / logicalWidth, height / logicalHeight);
        // The finally block returns to this count, which unwinds the frame transform and any saves
        // the commands left open, whether the frame ended, returned early or failed.
        int saved = canvas.save();
        try {
            // Counts saves made by opcode 5 so that opcode 6 can never pop draw's own save.
            int frameSaveDepth = 0;
            int commandCount = 0;
            try {
                canvas.translate(
                        (width - logicalWidth * scale) * 0.5f,
                        (height - logicalHeight * scale) * 0.5f);
                canvas.scale(scale, scale);
                // Clipping to the logical area keeps the letterbox bars black.
                canvas.clipRect(0f, 0f, logicalWidth, logicalHeight);

                // The remaining check runs first, so a stream that runs out of bytes does not bump
                // the count. With the post-increment, the check at count 20000 fails and leaves
                // the count at 20001, which the message below uses to tell the cap apart from a
                // missing END.
                while (buffer.remaining() >= 4 && commandCount++ < MAX_FRAME_COMMANDS) {
                    int opcode = buffer.getInt();
                    switch (opcode) {
                        case 0: // end
                            // Returning here still runs the outer finally, so the canvas is
                            // restored.
                            return;
                        case 5: // save
                            canvas.save();
                            frameSaveDepth++;
                            break;
                        case 6: // restore
                            if (frameSaveDepth == 0) {
                                // Structural errors throw and are caught below, so commands
                                // already drawn stay visible and the rest of the frame is skipped.
                                throw new IllegalArgumentException("Unbalanced frame restore");
                            }
                            canvas.restore();
                            frameSaveDepth--;
                            break;
                        case 7: { // translate
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                                throw new IllegalArgumentException("Invalid translation");
                            }
                            canvas.translate(x, y);
                            break;
                        }
                        case 8: { // scale
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            if (!Float.isFinite(x) || !Float.isFinite(y)
                                    || x == 0f || y == 0f) {
                                throw new IllegalArgumentException("Invalid scene scale");
                            }
                            canvas.scale(x, y);
                            break;
                        }
                        case 9: { // clip
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            float w = buffer.getFloat();
                            float h = buffer.getFloat();
                            // An invalid clip rejects the whole frame, whereas an invalid rect in
                            // a drawing command is only skipped.
                            if (!validRect(x, y, w, h)) {
                                throw new IllegalArgumentException("Invalid scene clip");
                            }
                            canvas.clipRect(x, y, x + w, y + h);
                            break;
                        }
                        case 1: { // filled rectangle
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            float w = buffer.getFloat();
                            float h = buffer.getFloat();
                            // Colour is a raw 32-bit ARGB int given straight to the paint.
                            int color = buffer.getInt();
                            if (validRect(x, y, w, h)) {
                                fillPaint.setColor(color);
                                canvas.drawRect(x, y, x + w, y + h, fillPaint);
                            }
                            break;
                        }
                        case 2: { // line
                            float startX = buffer.getFloat();
                            float startY = buffer.getFloat();
                            float endX = buffer.getFloat();
                            float endY = buffer.getFloat();
                            float strokeWidth = buffer.getFloat();
                            int color = buffer.getInt();
                            if (Float.isFinite(startX) && Float.isFinite(startY)
                                    && Float.isFinite(endX) && Float.isFinite(endY)
                                    && Float.isFinite(strokeWidth) && strokeWidth > 0f) {
                                linePaint.setColor(color);
                                linePaint.setStrokeWidth(strokeWidth);
                                canvas.drawLine(startX, startY, endX, endY, linePaint);
                            }
                            break;
                        }
                        case 3: { // sprite
                            float dx = buffer.getFloat();
                            float dy = buffer.getFloat();
                            float dw = buffer.getFloat();
                            float dh = buffer.getFloat();
                            float sx = buffer.getFloat();
                            float sy = buffer.getFloat();
                            float sw = buffer.getFloat();
                            float sh = buffer.getFloat();
                            float opacity = buffer.getFloat();
                            float rotation = buffer.getFloat();
                            // Any nonzero int means a horizontal flip.
                            boolean flip = buffer.getInt() != 0;
                            sprite(canvas, dx, dy, dw, dh, sx, sy, sw, sh,
                                    opacity, rotation, flip);
                            break;
                        }
                        case 10: { // background
                            int index = buffer.getInt();
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            float w = buffer.getFloat();
                            float h = buffer.getFloat();
                            float opacity = buffer.getFloat();
                            background(canvas, index, x, y, w, h, opacity);
                            break;
                        }
                        case 11: { // terrain
                            int index = buffer.getInt();
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            float w = buffer.getFloat();
                            float h = buffer.getFloat();
                            float originX = buffer.getFloat();
                            float originY = buffer.getFloat();
                            terrain(canvas, index, x, y, w, h, originX, originY);
                            break;
                        }
                        case 4: { // text
                            float x = buffer.getFloat();
                            float y = buffer.getFloat();
                            float w = buffer.getFloat();
                            float h = buffer.getFloat();
                            int font = buffer.getInt();
                            int color = buffer.getInt();
                            int align = buffer.getInt();
                            int byteLength = buffer.getInt();
                            // The length is checked against the bytes left before the array is
                            // allocated, so a huge or negative length cannot force a large
                            // allocation.
                            if (byteLength < 0 || byteLength > MAX_TEXT_BYTES
                                    || byteLength > buffer.remaining()) {
                                throw new IllegalArgumentException("Invalid text payload length");
                            }
                            byte[] bytes = new byte[byteLength];
                            buffer.get(bytes);
                            // Text payloads are padded to a four-byte boundary.
                            int padding = (4 - (byteLength & 3)) & 3;
                            if (padding > buffer.remaining()) {
                                // Thrown as an underflow so it takes the same rejection path as a
                                // truncated operand read.
                                throw new BufferUnderflowException();
                            }
                            buffer.position(buffer.position() + padding);
                            text(canvas, new String(bytes, StandardCharsets.UTF_8),
                                    x, y, w, h, font, color, align != 0);
                            break;
                        }
                        default:
                            throw new IllegalArgumentException("Unknown frame opcode: " + opcode);
                    }
                }
                // Only reached when the loop stops without END, because fewer than four bytes
                // remain or the command cap was hit.
                throw new IllegalArgumentException(
                        commandCount > MAX_FRAME_COMMANDS
                                ? "Too many frame commands"
                                : "Frame ended without END command");
            } catch (BufferUnderflowException | IllegalArgumentException error) {
                warnProtocol(error.getMessage());
            }
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    private void sprite(
            Canvas canvas,
            float dx,
            float dy,
            float dw,
            float dh,
            float sx,
            float sy,
            float sw,
            float sh,
            float opacity,
            float rotation,
            boolean flip
    ) {
        // Invalid geometry, a non-finite rotation or a closed atlas skips just this sprite and not
        // the frame.
        if (!validRect(dx, dy, dw, dh) || !validRect(sx, sy, sw, sh)
                || !Float.isFinite(rotation) || sprites == null) {
            return;
        }
        // Source edges are rounded to whole pixels: sx 15.5 and sw 16 give left 16 and right
        // round(31.5) = 32, and the result must lie inside the atlas with a positive size.
        int left = Math.round(sx);
        int top = Math.round(sy);
        int right = Math.round(sx + sw);
        int bottom = Math.round(sy + sh);
        if (left < 0 || top < 0 || right > sprites.getWidth()
                || bottom > sprites.getHeight() || right <= left || bottom <= top) {
            return;
        }
        int alpha = alpha(opacity);
        if (alpha == 0) return;

        sourceRect.set(left, top, right, bottom);
        bitmapPaint.setAlpha(alpha);
        int saved = canvas.save();
        try {
            // Moving the origin to the destination centre makes rotation and flip pivot around the
            // sprite's middle; the bitmap is then drawn into a rect centred on that origin.
            canvas.translate(dx + dw * 0.5f, dy + dh * 0.5f);
            // Canvas.rotate takes degrees.
            if (rotation != 0f) canvas.rotate(rotation);
            if (flip) canvas.scale(-1f, 1f);
            destinationRect.set(-dw * 0.5f, -dh * 0.5f, dw * 0.5f, dh * 0.5f);
            canvas.drawBitmap(sprites, sourceRect, destinationRect, bitmapPaint);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    private void background(
            Canvas canvas,
            int world,
            float x,
            float y,
            float w,
            float h,
            float opacity
    ) {
        // The whole background bitmap is stretched to the destination rect, with no aspect
        // preservation.
        if (world < 0 || world >= WORLD_COUNT || !validRect(x, y, w, h)) return;
        Bitmap bitmap = backgrounds[world];
        int alpha = alpha(opacity);
        if (bitmap == null || alpha == 0) return;
        sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        destinationRect.set(x, y, x + w, y + h);
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, sourceRect, destinationRect, bitmapPaint);
    }

    private void terrain(
            Canvas canvas,
            int world,
            float x,
            float y,
            float w,
            float h,
            float originX,
            float originY
    ) {
        if (world < 0 || world >= WORLD_COUNT || !validRect(x, y, w, h)
                || !Float.isFinite(originX) || !Float.isFinite(originY)) {
            return;
        }
        // The rect is drawn in canvas space, and the shader's local matrix shifts the tile grid to
        // the given origin, so tiles stay fixed to that origin rather than to the rect's corner.
        BitmapShader shader = terrainShaders[world];
        if (shader == null) return;
        // The matrix is updated only when the origin changes, which saves a setLocalMatrix call on
        // frames where it is unchanged.
        if (terrainOriginX[world] != originX || terrainOriginY[world] != originY) {
            terrainMatrix.setTranslate(originX, originY);
            shader.setLocalMatrix(terrainMatrix);
            terrainOriginX[world] = originX;
            terrainOriginY[world] = originY;
        }
        // Terrain has no opacity operand and is always drawn opaque.
        terrainPaint.setAlpha(255);
        terrainPaint.setShader(shader);
        canvas.drawRect(x, y, x + w, y + h, terrainPaint);
    }

    private void text(
            Canvas canvas,
            String value,
            float x,
            float y,
            float w,
            float h,
            int fontIndex,
            int color,
            boolean centered
    ) {
        // Empty strings and invalid boxes draw nothing.
        if (value.isEmpty() || !validRect(x, y, w, h)) return;
        int clampedFont = Math.max(0, Math.min(FONT_SIZES.length - 1, fontIndex));
        // Wrap width is the box width rounded up, at least 1: w = 100.2 wraps at 101.
        int wrapWidth = Math.max(1, (int) Math.ceil(w));
        // Colour is part of the key because it is set on the paint the layout is built with, so
        // the same text in two colours needs two layouts.
        TextKey key = new TextKey(value, wrapWidth, clampedFont, color, centered);
        StaticLayout layout = textLayouts.get(key);
        if (layout == null) {
            // Each cached layout gets its own paint, so later layouts with other sizes or colours
            // cannot change one already cached.
            TextPaint paint = new TextPaint(
                    Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setTypeface(GAME_FONT);
            paint.setTextSize(FONT_SIZES[clampedFont]);
            paint.setColor(color);
            layout = StaticLayout.Builder
                    .obtain(value, 0, value.length(), paint, wrapWidth)
                    .setAlignment(centered
                            ? Layout.Alignment.ALIGN_CENTER
                            : Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setLineSpacing(0f, 1f)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    .build();
            textLayouts.put(key, layout);
        }
        int saved = canvas.save();
        try {
            // The clip cuts off wrapped lines that overflow the box height; the layout draws from
            // the box's top-left corner.
            canvas.clipRect(x, y, x + w, y + h);
            canvas.translate(x, y);
            layout.draw(canvas);
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Maps an opacity to 0..255, with non-finite input treated as fully transparent: 0.5 gives
     * round(127.5) = 128, and 2 clamps to 255.
     */
    private static int alpha(float value) {
        if (!Float.isFinite(value)) return 0;
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    /**
     * Requires finite, strictly positive dimensions, so zero-area and negative sizes are invalid.
     */
    private static boolean validSize(float w, float h) {
        return Float.isFinite(w) && Float.isFinite(h) && w > 0f && h > 0f;
    }

    private static boolean validRect(float x, float y, float w, float h) {
        return Float.isFinite(x) && Float.isFinite(y) && validSize(w, h);
    }

    /**
     * Logs at most one warning per second of uptime; any other rejection inside that window is
     * dropped silently.
     */
    private void warnProtocol(String message) {
        long now = SystemClock.uptimeMillis();
        if (now - lastProtocolWarning > 1_000L) {
            Log.w(TAG, "Presentation frame rejected: " + message);
            lastProtocolWarning = now;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        textLayouts.clear();
        // The shader is detached from the paint before the terrain bitmap behind it is recycled.
        terrainPaint.setShader(null);
        for (int index = 0; index < WORLD_COUNT; index++) {
            terrainShaders[index] = null;
            recycle(backgrounds[index]);
            recycle(terrain[index]);
            backgrounds[index] = null;
            terrain[index] = null;
        }
        recycle(sprites);
        sprites = null;
    }

    /**
     * Tolerates null slots from a partly failed constructor, and bitmaps that are already
     * recycled.
     */
    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Value key for the layout cache, with equality over every input that affects how a layout is
     * built.
     */
    private static final class TextKey {
        final String text;
        final int width;
        final int font;
        final int argb;
        final boolean center;

        TextKey(String text, int width, int font, int argb, boolean center) {
            this.text = text;
            this.width = width;
            this.font = font;
            this.argb = argb;
            this.center = center;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof TextKey)) return false;
            TextKey value = (TextKey) other;
            return width == value.width
                    && font == value.font
                    && argb == value.argb
                    && center == value.center
                    && text.equals(value.text);
        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual 31-multiplier scheme, consistent with equals.
            int result = text.hashCode();
            result = 31 * result + width;
            result = 31 * result + font;
            result = 31 * result + argb;
            return 31 * result + (center ? 1 : 0);
        }
    }
}
