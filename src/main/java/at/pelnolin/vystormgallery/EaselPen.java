/*
 * Turns attack events and per-tick aim points into drawing on one target canvas at a time. A press
 * opens or continues a hold. Ticks within the repeat window draw; later ticks within the hold
 * window are buffered and replayed on the next press; silence beyond that ends the hold. Ending a
 * hold or finishing a click closes the canvas's open change set and pushes it as one history step,
 * notifying the target only when something changed. Points are packed pixel indices, with NONE for
 * hits off the canvas.
 */
package at.pelnolin.vystormgallery;

/**
 * The easel's drawing, minus the world that delivers it.
 *
 * <p>Press and hold timing, stroke joining, shapes, and finishing a stroke into one undo step.
 */
final class EaselPen {

    /** The sentinel {@link #point} hands out for anything off the canvas. */
    static final int NONE = -1;

    /** The canvas side length in pixels. */
    private static final int SIZE = PaintCanvas.SIZE;

    /** A canvas the pen can draw on. */
    interface Target {

        PaintCanvas canvas();

        /** Its own undo history. */
        PaintHistory history();

        /** Called after a finished step changed the canvas. */
        default void changed() {
        }
    }

    private final PaintBrush brush;

    /** Ticks after a press within which a tick still draws. */
    private final int repeat;

    /** Ticks of silence after which a hold ends. */
    private final int hold;

    private Target target;
    private boolean down;

    /** Whether a fill or the picker already acted in this hold. */
    private boolean acted;

    /** Whether the picker answered in this hold; further input is ignored until it ends. */
    private boolean picked;

    private long lastPress;
    /**
     * Holds the previous stroke point, or NONE when the line must restart with a stamp.
     */
    private int last = NONE;

    /** Where the open shape started. */
    private int anchor = NONE;

    /** Points seen between presses of a hold, replayed on its next press. */
    private final int[] pending = new int[32];

    /**
     * Counts the buffered points; points past 32 in one gap are dropped.
     */
    private int pendingCount;

    EaselPen(PaintBrush brush, int repeatTicks, int holdTicks) {
        this.brush = brush;
        repeat = Math.max(1, repeatTicks);
        // The hold window is forced past the repeat window, so at least one tick always buffers
        // points rather than drawing or ending the hold.
        hold = Math.max(repeat + 1, holdTicks);
    }

    boolean down() {
        return down;
    }

    Target target() {
        return target;
    }

    static int point(int px, int py) {
        // Packing is row-major: pixel (3, 2) becomes 2 * 128 + 3 = 259, and x and y recover 3 and
        // 2.
        return PaintCanvas.inside(px, py) ? py * SIZE + px : NONE;
    }

    static int x(int point) {
        return point % SIZE;
    }

    static int y(int point) {
        return point / SIZE;
    }

    /**
     * One attack event on {@code target} at {@code point}; {@link #NONE} for a point off the
     * canvas. A {@code null} target is ignored.
     */
    void press(long now, Target target, int point) {
        if (target == null) {
            return;
        }

        // While a picker hold lasts, presses only refresh the timestamp and never draw.
        if (down && picked && now - lastPress <= hold) {
            // The picker already answered this hold: only keep it alive.
            lastPress = now;
            return;
        }

        // Switching canvas, or pressing after the hold window, closes the previous stroke first,
        // so each hold records on one target only.
        if (down && (target != this.target || now - lastPress > hold)) {
            end();
        }

        if (!down) {
            down = true;
            this.target = target;
            acted = false;
            picked = false;
            last = NONE;
            anchor = NONE;
            pendingCount = 0;

            // The mirror setting is latched for the whole stroke.
            this.target.canvas().mirror(brush.mirror());
            // Opens the change set that end() closes through canvas().end(), whose changes become
            // one history step.
            this.target.canvas().begin();
        } else {
            // Points buffered during the gap are drawn now, in order, so the stroke joins up
            // across the gap before this press's point.
            for (int i = 0; i < pendingCount; i++) {
                apply(pending[i]);
            }

            pendingCount = 0;
        }

        lastPress = now;
        apply(point);
    }

    /** One engine tick with its current ray hit while the pen is down. */
    void tick(long now, int point) {
        if (!down) {
            return;
        }

        long idle = now - lastPress;

        // With repeat 2 and hold 6 after a press at tick 100, ticks 101 and 102 draw, 103 to 106
        // are buffered, and 107 ends the hold.
        if (idle <= repeat) {
            apply(point);
        } else if (idle <= hold) {
            // Between presses: keep the point for the next press of this hold.
            if (pendingCount < pending.length) {
                pending[pendingCount++] = point;
            }
        } else {
            end();
        }
    }

    /** Ends a hold that has been silent for longer than {@code hold}. */
    void idle(long now) {
        if (down && now - lastPress > hold) {
            end();
        }
    }

    /**
     * A single click: ends any open hold, then picks, fills or stamps once. Shapes ignore clicks.
     */
    void click(Target target, int point) {
        if (target == null || point == NONE) {
            return;
        }

        if (down) {
            end();
        }

        PaintTool tool = brush.tool();
        PaintCanvas canvas = target.canvas();

        if (tool == PaintTool.PICKER) {
            // The picker reads one pixel and opens no change set, so it returns before begin().
            brush.picked(canvas.get(x(point), y(point)));

            return;
        }

        // A shape needs a drag, so a click does nothing.
        if (tool.shape()) {
            return;
        }

        canvas.mirror(brush.mirror());
        canvas.begin();

        if (tool == PaintTool.FILL) {
            canvas.fill(x(point), y(point), brush.colour());
        } else {
            // Unlike fill, the stamp colour comes from paintColour, which depends on the canvas
            // background.
            canvas.stamp(x(point), y(point), tool.size, brush.paintColour(canvas.background()));
        }

        finish(target, canvas.end());
    }

    /** Closes the open stroke and records it as one history step. */
    void end() {
        if (!down) {
            return;
        }

        down = false;
        pendingCount = 0;

        Target done = target;

        // The target is cleared before finishing, so the pen is already idle when changed() runs.
        target = null;

        finish(done, done.canvas().end());

        last = NONE;
        anchor = NONE;
    }

    private void finish(Target done, int[] changes) {
        // An empty change set records no undo step and triggers no changed() call.
        if (changes.length == 0) {
            return;
        }

        done.history().push(changes);
        done.changed();
    }

    /** Applies one point of the open hold with the brush's tool. */
    private void apply(int point) {
        // Once the picker has answered, the rest of the hold draws nothing.
        if (picked) {
            return;
        }

        PaintTool tool = brush.tool();
        PaintCanvas canvas = target.canvas();

        if (tool.strokes()) {
            // A point off the canvas breaks the line.
            if (point == NONE) {
                last = NONE;

                return;
            }

            byte colour = brush.paintColour(canvas.background());

            // A stroke that re-enters the canvas after NONE starts afresh rather than drawing a
            // line across the gap.
            if (last == NONE) {
                // Starting or re-entering the canvas: a single stamp.
                canvas.stamp(x(point), y(point), tool.size, colour);
            } else if (last != point) {
                canvas.line(x(last), y(last), x(point), y(point), tool.size, colour);
            }

            last = point;
        } else if (tool.shape()) {
            if (point == NONE) {
                return;
            }

            // The first on-canvas point of the hold fixes the anchor; later points only move the
            // far end.
            if (anchor == NONE) {
                anchor = point;
            }

            // Revert the shape drawn so far, then draw it whole again from the anchor.
            canvas.revertOpen();

            if (tool == PaintTool.LINE) {
                // Shapes use brush.colour() rather than the background-dependent paint colour, and
                // the line is one pixel wide.
                canvas.line(x(anchor), y(anchor), x(point), y(point), 1, brush.colour());
            } else {
                canvas.rectangle(x(anchor), y(anchor), x(point), y(point), false, brush.colour());
            }
        } else if (!acted && point != NONE) {
            // Fill and picker act once per hold, on the first point that finds the canvas.
            acted = true;

            if (tool == PaintTool.FILL) {
                canvas.fill(x(point), y(point), brush.colour());
            } else {
                brush.picked(canvas.get(x(point), y(point)));

                picked = true;
            }
        }
    }
}
