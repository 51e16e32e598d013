/*
 * A 128 by 128 grid of palette bytes in which every drawing operation ends in plotIndex, which
 * skips unchanged or invalid colours, optionally records the change and calls write. write alone
 * updates the dirty rectangle and version that takeDirty and version expose. Between begin and end
 * each change is packed into one int holding position, old and new colour, so the returned array
 * can later be replayed by apply in either direction, or discarded with revertOpen. With mirror
 * on, every point and every fill start is repeated at the horizontally mirrored column.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Open canvas state: pixels, geometry, mirror and the area changed since it was last taken. */
final class PaintCanvas {
    static final int SIZE = 128;
    static final int PIXELS = SIZE * SIZE;

    private final byte[] pixels;
    private final byte background;
    private boolean mirror;
    private int version;
    /**
     * An empty dirty area is min at SIZE and max at -1, which is what takeDirty tests with maxX <
     * 0.
     */
    private int minX = SIZE;
    private int minY = SIZE;
    private int maxX = -1;
    private int maxY = -1;

    // Everything one finished stroke touched, as packed pixel changes.
    // Reused between strokes, cleaned up after unusually large ones.
    private int[] step = new int[64];
    private int stepSize;
    private boolean recording;

    PaintCanvas(byte background) {
        // An invalid background is replaced by 34 so every pixel starts as a valid palette entry.
        this.background = PaintPalette.valid(background) ? background : PaintPalette.WHITE;
        pixels = new byte[PIXELS];
        Arrays.fill(pixels, this.background);
    }

    PaintCanvas(byte[] stored, byte background) {
        this(background);
        if (stored == null || stored.length != PIXELS)
            throw new IllegalArgumentException("canvas needs " + PIXELS + " pixels");
        // Invalid stored bytes become the background, so after loading the buffer holds only valid
        // colours.
        for (int i = 0; i < PIXELS; i++) pixels[i] = PaintPalette.valid(stored[i]) ? stored[i] : this.background;
    }

    byte background() { return background; }
    boolean mirror() { return mirror; }
    void mirror(boolean mirror) { this.mirror = mirror; }
    /** Grows with every visual change. */
    int version() { return version; }
    byte get(int x, int y) { return inside(x, y) ? pixels[y * SIZE + x] : background; }
    byte[] copy() { return pixels.clone(); }
    /** The live pixel buffer, not a copy. */
    byte[] pixels() { return pixels; }
    static boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < SIZE && y < SIZE; }

    // ---- drawing ----

    /** Start remembering the next drawn change. */
    void begin() {
        stepSize = 0;
        recording = true;
    }

    /** The change so far, packed as pixel positions with their old and new colour. */
    int[] end() {
        recording = false;
        // The trimmed copy belongs to the caller while step is reused; a buffer grown past 4096
        // entries by a large stroke is swapped for a small one.
        int[] done = Arrays.copyOf(step, stepSize);
        stepSize = 0;
        if (step.length > 4096) step = new int[64];
        return done;
    }

    /** Whether a drawn change is currently remembered. */
    boolean open() { return recording; }

    /** Put the old colours of the remembered change back and forget the change. */
    void revertOpen() {
        // Walks backwards so a pixel changed several times in one stroke ends at its colour from
        // before the first change; recording stays on, so later drawing starts a fresh change.
        for (int i = stepSize - 1; i >= 0; i--) {
            int change = step[i];
            write(index(change), oldColour(change));
        }
        stepSize = 0;
    }

    /** The canvas area changed since the last call, as x, y, width, height.
     *  null when nothing happened. Clears the area. */
    int[] takeDirty() {
        if (maxX < 0) return null;
        // Example: changes at (3,5) and (10,2) give {3, 2, 8, 4}, since width is 10 - 3 + 1 and
        // height 5 - 2 + 1.
        int[] area = {minX, minY, maxX - minX + 1, maxY - minY + 1};
        minX = SIZE;
        minY = SIZE;
        maxX = -1;
        maxY = -1;
        return area;
    }

    void set(int x, int y, byte colour) {
        plot(x, y, colour);
        // The mirror column of x is 127 - x; with an even SIZE no column maps onto itself.
        if (mirror) plot(SIZE - 1 - x, y, colour);
    }

    void stamp(int x, int y, int size, byte colour) {
        // Offsets that land outside the canvas are dropped by plot.
        for (int[] offset : Stamps.of(size)) set(x + offset[0], y + offset[1], colour);
    }

    /** Draw between two points with a round brush. */
    void line(int x0, int y0, int x1, int y1, int size, byte colour) {
        // Bresenham's line with one combined error term; dy is kept negative so the two
        // comparisons below pick the x step, the y step or both.
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        int x = x0;
        int y = y0;
        // The guard ends the walk after 1025 stamps even if x1, y1 has not been reached.
        for (int guard = 0; guard <= SIZE * 8; guard++) {
            stamp(x, y, size, colour);
            if (x == x1 && y == y1) return;
            int doubled = 2 * error;
            if (doubled >= dy) {
                error += dy;
                x += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y += sy;
            }
        }
    }

    void rectangle(int x0, int y0, int x1, int y1, boolean filled, byte colour) {
        // Corners are clamped to the canvas, so an outline that reaches past the border gets its
        // edge drawn on the border row or column; a rectangle fully outside gives left > right or
        // top > bottom and draws nothing.
        int left = Math.max(0, Math.min(x0, x1));
        int right = Math.min(SIZE - 1, Math.max(x0, x1));
        int top = Math.max(0, Math.min(y0, y1));
        int bottom = Math.min(SIZE - 1, Math.max(y0, y1));
        if (left > right || top > bottom) return;
        for (int y = top; y <= bottom; y++)
            for (int x = left; x <= right; x++)
                if (filled || x == left || x == right || y == top || y == bottom) set(x, y, colour);
    }

    /** Fill the connected area of one colour, including the mirrored start point. */
    int fill(int x, int y, byte colour) {
        if (!inside(x, y)) return 0;
        int changed = fillFrom(x, y, colour);
        // If the mirrored start already lies in the area just filled, its pixel now holds the new
        // colour and fillFrom returns 0.
        if (mirror) changed += fillFrom(SIZE - 1 - x, y, colour);
        return changed;
    }

    private int fillFrom(int startX, int startY, byte colour) {
        byte target = pixels[startY * SIZE + startX];
        // Filling with the colour already there would change nothing, so no search is made.
        if (target == colour) return 0;
        // The stack can never overflow, since seen lets each position be pushed at most once.
        int[] stack = new int[PIXELS];
        int top = 0;
        int changed = 0;
        stack[top++] = startY * SIZE + startX;
        boolean[] seen = new boolean[PIXELS];
        seen[stack[0]] = true;
        while (top > 0) {
            int pos = stack[--top];
            // Neighbours are pushed whatever their colour; this check is what stops the fill at
            // the area's border.
            if (pixels[pos] != target) continue;
            plotIndex(pos, colour);
            changed++;
            int x = pos % SIZE;
            int y = pos / SIZE;
            if (x > 0 && !seen[pos - 1]) {
                seen[pos - 1] = true;
                stack[top++] = pos - 1;
            }
            if (x < SIZE - 1 && !seen[pos + 1]) {
                seen[pos + 1] = true;
                stack[top++] = pos + 1;
            }
            if (y > 0 && !seen[pos - SIZE]) {
                seen[pos - SIZE] = true;
                stack[top++] = pos - SIZE;
            }
            if (y < SIZE - 1 && !seen[pos + SIZE]) {
                seen[pos + SIZE] = true;
                stack[top++] = pos + SIZE;
            }
        }
        return changed;
    }

    void clear() {
        // Going through plotIndex makes a clear recorded and dirty-tracked like any stroke.
        for (int i = 0; i < PIXELS; i++) plotIndex(i, background);
    }

    /** Re-apply a recorded step; backwards applies the old colour. */
    void apply(int[] saved, boolean backwards) {
        // write bypasses recording, so replaying a step never adds to an open change; undo walks
        // backwards for the same reason as revertOpen.
        if (backwards)
            for (int i = saved.length - 1; i >= 0; i--) write(index(saved[i]), oldColour(saved[i]));
        else for (int change : saved) write(index(change), newColour(change));
    }

    // ---- internals ----

    private void plot(int x, int y, byte colour) {
        if (inside(x, y)) plotIndex(y * SIZE + x, colour);
    }

    private void plotIndex(int pos, byte colour) {
        byte old = pixels[pos];
        if (old != colour && PaintPalette.valid(colour)) {
            if (recording) {
                // Capacity doubles when full, so a stroke of n changes costs about log2(n / 64)
                // copies.
                if (stepSize == step.length) step = Arrays.copyOf(step, step.length * 2);
                step[stepSize++] = pack(pos, old, colour);
            }
            write(pos, colour);
        }
    }

    private void write(int pos, byte colour) {
        // An unchanged pixel neither bumps version nor grows the dirty area.
        if (pixels[pos] == colour) return;
        pixels[pos] = colour;
        int x = pos % SIZE;
        int y = pos / SIZE;
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
        version++;
    }

    static int pack(int pos, byte before, byte after) {
        // Position sits in bits 16 and up, old colour in bits 8 to 15, new colour in bits 0 to 7;
        // position 300, old 0x22, new 0x77 packs to 0x012C2277.
        return pos << 16 | (before & 0xFF) << 8 | (after & 0xFF);
    }

    static int index(int change) { return change >>> 16; }
    /**
     * The byte cast keeps only the low eight bits, recovering the signed colour byte.
     */
    static byte oldColour(int change) { return (byte) (change >>> 8); }
    static byte newColour(int change) { return (byte) change; }

    /** Pixel offsets for one click of a brush, centred on 0,0. */
    static final class Stamps {
        /**
         * Indexed by clamped brush size 1 to 15; entry 0 is never filled.
         */
        private static final int[][][] CACHE = new int[16][][];

        private Stamps() {
        }

        static int[][] of(int size) {
            int clamped = Math.clamp(size, 1, CACHE.length - 1);
            int[][] cached = CACHE[clamped];
            if (cached != null) return cached;
            List<int[]> offsets = new ArrayList<>();
            double radius = clamped / 2.0;
            // Subtracting 0.5 trims the corners: size 3 gives radius 1.5 and limit 1.75, so the
            // four corners at distance² 2 drop out and a five-pixel plus remains.
            double limit = radius * radius - 0.5;
            // Even sizes lean towards positive offsets, e.g. size 4 spans -1 to 2.
            int from = -(clamped - 1) / 2;
            int to = clamped / 2;
            for (int dy = from; dy <= to; dy++)
                for (int dx = from; dx <= to; dx++)
                    if (dx == 0 && dy == 0 || dx * dx + dy * dy <= limit) offsets.add(new int[]{dx, dy});
            int[][] shape = offsets.toArray(new int[0][]);
            CACHE[clamped] = shape;
            return shape;
        }
    }
}
