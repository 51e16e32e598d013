/*
 * Tests the 128 by 128 paint canvas, the brush-driven EaselPen and the undo history together. The
 * pen writes into a Target's canvas, records each stroke or fill as one history step and calls
 * changed(). The tests then count non-background pixels and history changes to check the results.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PaintTest {
    static final byte BG = 34, RED = 0x77, BLUE = 28;

    /**
     * Pen target holding one canvas and one history, and counting changed() calls so a whole fill
     * can be seen to report only once.
     */
    static final class Easel implements EaselPen.Target {
        final PaintCanvas canvas = new PaintCanvas(BG);
        final PaintHistory history = new PaintHistory();
        int changed;
        public PaintCanvas canvas() { return canvas; }
        public PaintHistory history() { return history; }
        public void changed() { changed++; }
    }

    static int painted(PaintCanvas canvas) {
        int n = 0;
        for (byte b : canvas.pixels()) if (b != canvas.background()) n++;
        return n;
    }

    @Test
    void stampDrawsARoundBrushClippedAndMirrored() {
        PaintCanvas canvas = new PaintCanvas(BG);
        // Size 3 covers the centre and its four neighbours, 5 pixels; corners such as (9,9) stay
        // BG.
        canvas.stamp(10, 10, 3, RED);
        assertEquals(5, painted(canvas));
        for (int[] p : new int[][]{{10, 10}, {9, 10}, {11, 10}, {10, 9}, {10, 11}}) assertEquals(RED, canvas.get(p[0], p[1]));
        assertEquals(BG, canvas.get(9, 9));
        canvas.mirror(true);
        // At x=0 the left pixel is clipped, leaving 4, and mirroring copies them to x=127-x, so
        // 5+4+4=13 are painted.
        canvas.stamp(0, 5, 3, BLUE);
        assertEquals(13, painted(canvas));
        for (int[] p : new int[][]{{0, 4}, {0, 5}, {1, 5}, {0, 6}, {127, 4}, {127, 5}, {126, 5}, {127, 6}})
            assertEquals(BLUE, canvas.get(p[0], p[1]));
    }

    @Test
    void fillStopsAtTheBorderAndIsOneUndoStep() {
        Easel easel = new Easel();
        // Outline only: 11 by 11 = 121 pixels, enclosing 9 by 9 = 81 that the fill must cover and
        // record as one step.
        easel.canvas.rectangle(10, 10, 20, 20, false, RED);
        PaintBrush brush = new PaintBrush();
        brush.tool(PaintTool.FILL);
        brush.colour(BLUE);
        new EaselPen(brush, 2, 6).click(easel, EaselPen.point(15, 15));
        assertEquals(BLUE, easel.canvas.get(11, 11));
        assertEquals(BLUE, easel.canvas.get(19, 19));
        assertEquals(RED, easel.canvas.get(10, 15));
        assertEquals(BG, easel.canvas.get(5, 5));
        assertEquals(81, easel.history.changes());
        assertEquals(1, easel.history.undoSteps());
        assertEquals(1, easel.changed);
        // Filling with the same colour or from an off-canvas start changes nothing and returns 0;
        // from (0,0) the fill covers all 16384 pixels except the 121 of the square.
        assertEquals(0, easel.canvas.fill(15, 15, BLUE));
        assertEquals(0, easel.canvas.fill(-1, 15, BLUE));
        assertEquals(16384 - 121, easel.canvas.fill(0, 0, BLUE));
    }

    @Test
    void heldPenDrawsJoinedLinesAcrossGapsAsOneStep() {
        Easel easel = new Easel();
        PaintBrush brush = new PaintBrush();
        brush.tool(PaintTool.PENCIL);
        EaselPen pen = new EaselPen(brush, 2, 6);
        pen.press(100, easel, EaselPen.point(0, 0));
        pen.tick(102, EaselPen.point(5, 5));
        pen.tick(103, EaselPen.point(10, 0));
        // By the tick at 103 only the segment (0,0)-(5,5), 6 pixels, is on the canvas.
        assertEquals(6, painted(easel.canvas));
        pen.press(104, easel, EaselPen.point(10, 5));
        // The pen is still down at 110 after the press at 104 and is up at 111. By then
        // (5,5)-(10,0) and (10,0)-(10,5) are joined too, giving 6+5+5=16 pixels with shared ends
        // counted once, all in one step.
        pen.idle(110);
        assertTrue(pen.down());
        pen.idle(111);
        assertFalse(pen.down());
        assertEquals(16, painted(easel.canvas));
        for (int i = 0; i <= 5; i++) {
            assertEquals(RED, easel.canvas.get(i, i));
            assertEquals(RED, easel.canvas.get(5 + i, 5 - i));
            assertEquals(RED, easel.canvas.get(10, i));
        }
        assertEquals(1, easel.history.undoSteps());
        assertEquals(16, easel.history.changes());
    }

    @Test
    void undoAndRedoReplayStepsAndANewStepDropsRedo() {
        Easel easel = new Easel();
        PaintBrush brush = new PaintBrush();
        EaselPen pen = new EaselPen(brush, 2, 6);
        byte[] blank = easel.canvas.copy();
        pen.click(easel, EaselPen.point(10, 10));
        byte[] first = easel.canvas.copy();
        brush.colour(BLUE);
        pen.click(easel, EaselPen.point(11, 10));
        byte[] second = easel.canvas.copy();
        assertEquals(10, easel.history.changes());
        PaintHistory h = easel.history;
        assertTrue(h.undo(easel.canvas));
        assertArrayEquals(first, easel.canvas.copy());
        assertTrue(h.undo(easel.canvas));
        assertArrayEquals(blank, easel.canvas.copy());
        assertFalse(h.undo(easel.canvas));
        assertTrue(h.redo(easel.canvas));
        assertTrue(h.redo(easel.canvas));
        assertArrayEquals(second, easel.canvas.copy());
        assertFalse(h.redo(easel.canvas));
        h.undo(easel.canvas);
        // A step after an undo drops the redo step; changes then counts only the kept step and the
        // new one.
        pen.click(easel, EaselPen.point(50, 50));
        assertEquals(0, h.redoSteps());
        assertEquals(2, h.undoSteps());
        assertEquals(10, h.changes());
        PaintCanvas canvas = new PaintCanvas(BG);
        // One step writes the same pixel twice; applying it with true returns the pixel to BG, so
        // the step holds the value from before the first write.
        canvas.begin();
        canvas.stamp(5, 5, 1, RED);
        canvas.stamp(5, 5, 1, BLUE);
        canvas.apply(canvas.end(), true);
        assertEquals(BG, canvas.get(5, 5));
    }
}
