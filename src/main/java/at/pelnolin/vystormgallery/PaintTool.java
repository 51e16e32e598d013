/*
 * Lists the painting tools with their thickness and sorts each into exactly one kind of gesture: a
 * trail of points, a two-point shape or a single press. The enum order is both the tool ring that
 * step walks and the order of the screen's tool buttons, while key and parse convert constants to
 * lang keys and ids back to constants.
 */
package at.pelnolin.vystormgallery;

import java.util.Locale;

/** The editor's brush tools. */
enum PaintTool {
    /**
     * FILL and PICKER have size 0.
     */
    PENCIL(1), BRUSH_SMALL(3), BRUSH_LARGE(7), ERASER(3),
    FILL(0), LINE(1), RECTANGLE(1), PICKER(0);

    /** Thickness in canvas pixels. */
    final int size;

    PaintTool(int size) {
        this.size = size;
    }

    /** Dragging this tool leaves a trail of points. */
    boolean strokes() {
        return this == PENCIL || this == BRUSH_SMALL || this == BRUSH_LARGE || this == ERASER;
    }

    /** This tool draws between two points. */
    boolean shape() {
        return this == LINE || this == RECTANGLE;
    }

    /** One press is the whole gesture. */
    boolean single() {
        return this == FILL || this == PICKER;
    }

    /** The lang key of this tool's label. */
    String key() {
        // BRUSH_LARGE gives "paint.tool.brush-large".
        return "paint.tool." + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The tool {@code steps} away in the tool ring; wraps both ways. */
    PaintTool step(int steps) {
        PaintTool[] all = values();
        // floorMod keeps negative steps in range: PENCIL.step(-1) is (0 − 1) mod 8 = 7, which is
        // PICKER.
        return all[Math.floorMod(ordinal() + steps, all.length)];
    }

    /** Parse a menu/screen id back to a tool, falling back when it is unknown or null. */
    static PaintTool parse(String name, PaintTool otherwise) {
        if (name == null) {
            return otherwise;
        }
        try {
            // "brush-small" and "BRUSH_SMALL" both parse to BRUSH_SMALL; any other name gives
            // otherwise.
            return valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException unknown) {
            return otherwise;
        }
    }
}
