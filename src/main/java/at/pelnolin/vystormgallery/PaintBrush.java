/*
 * Holds one painter's brush state: the active tool, the tool to return to after the colour picker,
 * the chosen palette colour, the mirror flag and a most-recent-first list of up to eight colours.
 * Choosing a colour through colour or picked moves it to the front of that list, and encode writes
 * everything as five semicolon-separated fields that restore reads back, keeping the current state
 * whenever the colour or recent fields fail to parse or validate.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.List;

/** Brush settings: tool, colour, mirror and the recently used colours. */
final class PaintBrush {
    static final int MAX_RECENT = 8;

    private PaintTool tool = PaintTool.BRUSH_SMALL;
    private PaintTool beforePicker = PaintTool.BRUSH_SMALL;
    private byte colour = 0x77;
    private boolean mirror;
    private final List<Byte> recent = new ArrayList<>();

    PaintTool tool() { return tool; }

    void tool(PaintTool choice) {
        if (choice == null) return;
        // Only remembered when switching into the picker, so choosing the picker twice keeps the
        // tool to go back to.
        if (choice == PaintTool.PICKER && tool != PaintTool.PICKER) beforePicker = tool;
        tool = choice;
    }

    void picked(byte colour) {
        colour(colour);
        // restore can store the picker in beforePicker, so this falls back to the small brush and
        // picking never leaves the picker active.
        tool = beforePicker == PaintTool.PICKER ? PaintTool.BRUSH_SMALL : beforePicker;
    }

    byte colour() { return colour; }

    void colour(byte value) {
        if (!PaintPalette.valid(value)) return;
        colour = value;
        // Removing first keeps each colour once and moves it to the front, e.g. recent [5, 9] then
        // colour 9 gives [9, 5].
        recent.remove(Byte.valueOf(value));
        recent.addFirst(value);
        while (recent.size() > MAX_RECENT) recent.removeLast();
    }

    List<Byte> recent() { return List.copyOf(recent); }

    String encode() {
        return tool.name() + ';' + beforePicker.name() + ';' + colour + ';' + mirror + ';' +
                String.join(",", recent.stream().map(String::valueOf).toList());
    }

    void restore(String raw) {
        if (raw == null || raw.length() > 128) return;
        // The -1 limit keeps trailing empty fields, so an empty recent list still yields five
        // parts.
        String[] parts = raw.split(";", -1);
        if (parts.length != 5) return;
        try {
            byte stored = Byte.parseByte(parts[2]);
            List<Byte> restoredRecent = new ArrayList<>();
            for (String item : parts[4].split(","))
                if (!item.isEmpty()) restoredRecent.add(Byte.parseByte(item));
            if (!PaintPalette.valid(stored) || restoredRecent.size() > MAX_RECENT
                    || restoredRecent.stream().anyMatch(value -> !PaintPalette.valid(value))) return;
            tool = PaintTool.parse(parts[0], tool);
            beforePicker = PaintTool.parse(parts[1], beforePicker);
            colour = stored;
            mirror = Boolean.parseBoolean(parts[3]);
            recent.clear();
            recent.addAll(restoredRecent);
        } catch (NumberFormatException ignored) {
        }
    }

    boolean mirror() { return mirror; }

    void mirror(boolean enabled) { mirror = enabled; }

    byte paintColour(byte background) {
        return tool == PaintTool.ERASER ? background : colour;
    }
}
