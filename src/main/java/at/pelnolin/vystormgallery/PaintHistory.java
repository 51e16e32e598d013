/*
 * Keeps stroke arrays from PaintCanvas.end on an undo stack and moves them between undo and redo
 * while PaintCanvas.apply replays them. changes counts packed entries across both stacks, and
 * every push trims the oldest steps once there are more than 50 steps or more than 262,144
 * changes.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayDeque;
import java.util.Deque;

/** Undo and redo for open canvases, limited by entries and total pixel changes. */
final class PaintHistory {
    static final int MAX_STEPS = 50;
    static final int MAX_CHANGES = 262_144;

    private final Deque<int[]> undo = new ArrayDeque<>();
    private final Deque<int[]> redo = new ArrayDeque<>();
    private int changes;

    void push(int[] step) {
        if (step == null || step.length == 0) return;
        // A new step makes redo unreachable, so its entries leave the count before the stack is
        // cleared.
        for (int[] dropped : redo) changes -= dropped.length;
        redo.clear();
        undo.push(step);
        changes += step.length;
        trim();
    }

    boolean undo(PaintCanvas canvas) {
        int[] step = undo.poll();
        if (step == null) return false;
        canvas.apply(step, true);
        redo.push(step);
        return true;
    }

    boolean redo(PaintCanvas canvas) {
        int[] step = redo.poll();
        if (step == null) return false;
        canvas.apply(step, false);
        undo.push(step);
        return true;
    }

    int undoSteps() { return undo.size(); }

    int redoSteps() { return redo.size(); }

    int changes() { return changes; }

    void clear() {
        undo.clear();
        redo.clear();
        changes = 0;
    }

    private void trim() {
        while (undo.size() + redo.size() > MAX_STEPS || changes > MAX_CHANGES) {
            // Oldest undo steps go first; redo's oldest is only taken when undo holds one step or
            // none, so the newest undo step is kept while redo has entries.
            int[] oldest = !redo.isEmpty() && undo.size() <= 1 ? redo.pollLast() : undo.pollLast();
            if (oldest == null) break;
            changes -= oldest.length;
        }
    }
}
