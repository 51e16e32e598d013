/*
 * Runs one pinned, server-driven painting screen per player and keeps its map picture in step with
 * the artwork. open checks the refusal and the client protocol, builds the layout, opens the
 * screen and registers an Editor keyed by player. Clicks reach input through the spec's callback,
 * which drives the Editor's EaselPen or the player's brush and marks the Editor dirty. A shared
 * timer runs tick, which ages held pens, makes a one-time map check and resends the composed
 * picture no more often than previewTicks allows; the timer stops itself once no editors remain.
 * close ends the stroke, pushes the dirty canvas rectangle to the maps and saves the pixels; it is
 * reached from tick, a Closed input, forget or closeAll.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.screen.ScreenInput;
import Vystorm.vystorm_core.screen.ScreenLayout;
import Vystorm.vystorm_core.screen.ScreenOpenResult;
import Vystorm.vystorm_core.screen.ScreenSession;
import Vystorm.vystorm_core.screen.ScreenSpec;
import Vystorm.vystorm_core.screen.ScreenWidget;
import Vystorm.vystorm_core.screen.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Paint mode in a server-driven screen ({@link ScreenSpec.Mode#PINNED}). The artwork is shown as a map
 * widget; clicks on the picture are turned into painted pixels through {@link ScreenWidget#mapPixel}, and
 * the palette strip is drawn into the same picture. Tools, mirror, undo/redo and close are buttons.
 *
 * <p>{@link #open} answers {@code false} when the client's protocol is not below {@link #PROTOCOL_26_3}
 * or the screen could not be opened pinned, so the caller can fall back to another paint surface.</p>
 */
final class PaintScreen {
    /**
     * Screen id passed to ScreenSpec.builder when the screen opens.
     */
    static final String SCREEN_ID = "vystormgallery:paint";

    /** From this protocol on, the client is not treated as drawing the screen's map. */
    static final int PROTOCOL_26_3 = 777;

    // --- picture layout: the canvas on top, the palette strip below it, the current colour at the bottom ---
    /** Rows the canvas occupies. */
    static final int CANVAS_ROWS = 128;
    /** First picture row of the palette strip. */
    static final int PALETTE_TOP = 130;
    /** Width of one palette cell in picture pixels, including a 1-pixel gap. */
    static final int CELL_W = 8;
    /** Height of one palette cell in picture pixels, including a 1-pixel gap. */
    static final int CELL_H = 7;
    /**
     * Cells per strip row; 16 cells of 8 pixels span 128 picture columns, the canvas width. Rows
     * 130 to 243 hold 16 full cell rows of 7, enough room for 256 cells.
     */
    static final int COLUMNS = 16;

    /** First row of the bottom band that shows the current colour. */
    static final int CURRENT_TOP = 244;

    /** The picture is one 1×2 map grid: one map wide, two maps tall. */
    static final ScreenWidget.MapGrid GRID = new ScreenWidget.MapGrid(1, 2);

    /** Panel width. */
    static final double W = 1.5;
    /**
     * Panel height in the same units as W; every widget position below is given in these units.
     */
    static final double H = 0.9;

    /**
     * Horizontal offset of the canvas map from the panel's top-left corner.
     */
    static final double MAP_U = 0.04;
    /**
     * Vertical offset of the canvas map from the panel's top-left corner.
     */
    static final double MAP_V = 0.04;
    /** Height of the map widget; its width follows from the grid's aspect ratio. */
    static final double MAP_H = 0.82;
    /**
     * With a grid one map wide and two tall this is 0.82 / 2 = 0.41, so the side column starts at
     * 0.04 + 0.41 + 0.05 = 0.50.
     */
    static final double MAP_W = MAP_H * GRID.pixelWidth() / GRID.pixelHeight();

    /** One live drawing session per player. */
    private final class Editor {
        /**
         * Player id, also this editor's key in editors.
         */
        final UUID player;
        /**
         * The artwork is looked up again by this id on every use, so tick and send see a removed
         * artwork as null.
         */
        final UUID artwork;
        final EaselPen pen;
        final ScreenLayout layout;
        final ScreenWidget map;
        /**
         * Set in open only after the screen opened pinned; null before that, which send and tick
         * treat as no session.
         */
        ScreenSession session;
        /**
         * True while the picture or status has changed since the last send; input and tick set it,
         * send clears it.
         */
        boolean dirty = true;
        /**
         * Set once by close, so later inputs and repeated close calls do nothing.
         */
        boolean closed;
        /** Whether it was already checked that the client shows the canvas map. */
        boolean mapsChecked;
        /**
         * Time of the last send in PaintFeature.now() units; Long.MIN_VALUE until the first send.
         */
        long lastSent = Long.MIN_VALUE;
        /**
         * Opening time, which tick uses to delay the one-time map check.
         */
        long opened = PaintFeature.now();

        Editor(UUID player, UUID artwork, PaintBrush brush, ScreenLayout layout, ScreenWidget map) {
            this.player = player;
            this.artwork = artwork;
            this.layout = layout;
            this.map = map;
            this.pen = new EaselPen(brush, 4, 6);
        }
    }

    private final GalleryPlugin plugin;
    private final API core;
    private final PaintFeature paint;
    private final Lang lang;
    /**
     * Live editors keyed by player id; close removes only the exact editor it is given.
     */
    private final Map<UUID, Editor> editors = new HashMap<>();
    /**
     * Timer running tick; null while no editor is registered. open starts it and tick cancels it.
     */
    private BukkitTask ticker;

    PaintScreen(GalleryPlugin plugin, API core, PaintFeature paint) {
        this.plugin = plugin;
        this.core = core;
        this.paint = paint;
        this.lang = paint.lang();
    }

    /**
     * Whether this client's protocol is known and below {@link #PROTOCOL_26_3}. The protocol is read
     * reflectively; if it cannot be read, the answer is {@code false}.
     */
    static boolean clientDrawsScreenMaps(Player player) {
        try {
            // A missing getter, a non-Integer result or a null return all throw here, and the
            // catch turns each into false.
            int protocol = (Integer) player.getClass().getMethod("getProtocolVersion").invoke(player);
            // A negative protocol counts as unknown.
            return protocol >= 0 && protocol < PROTOCOL_26_3;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
            return false;
        }
    }

    /**
     * Open the painting screen on a canvas. Returns {@code true} if it opened or was refused here,
     * {@code false} if the caller should fall back to another paint surface.
     */
    boolean open(Player player, Artwork artwork) {
        // A non-null refusal is a lang key; it is sent and the open counts as handled, so the
        // caller does not fall back.
        String refused = paint.refusal(player, artwork);
        if (refused != null) {
            lang.send(player, refused, "reason", "-");
            return true;
        }
        // A client at or above the limit, or one whose protocol can't be read, gets false before
        // anything is built.
        if (!clientDrawsScreenMaps(player)) {
            return false;
        }
        paint.store.pixels(artwork);

        PaintFeature.Painter painter = paint.painter(player);
        ScreenLayout layout = layout(player);
        // The layout always contains a "canvas" widget, so orElseThrow only guards that invariant.
        ScreenWidget map = layout.widgets().stream().filter(w -> w.id().equals("canvas")).findFirst().orElseThrow();
        // The Editor is created before the screen opens because the input callback captures it; it
        // joins editors only once a session is known.
        Editor editor = new Editor(player.getUniqueId(), artwork.id, painter.brush, layout, map);

        Screens screens = core.gui().screens().of(plugin.owner);
        ScreenOpenResult result = screens.open(player, ScreenSpec
            .builder(SCREEN_ID, layout)
            .mode(ScreenSpec.Mode.PINNED)
            .backdrop(ScreenSpec.Backdrop.DIM)
            .onInput((session, input) -> input(editor, session, input))
            .fallback(p -> lang.send(p, "paint.screen-unavailable"))
            .build());
        // A screen that did not open is still reported as handled, so the caller does not try
        // another surface.
        if (!result.opened()) {
            return true;
        }
        if (result.mode() != ScreenSpec.Mode.PINNED) {
            // The canvas only works pinned; close the screen so the caller can fall back.
            screens.close(player);
            return false;
        }
        editor.session = screens.session(player).orElse(null);
        // Without a session the editor is never registered and the caller is told to fall back.
        if (editor.session == null) {
            return false;
        }
        editors.put(player.getUniqueId(), editor);
        // The first send runs at once so the picture and status appear without waiting for a tick;
        // it also clears dirty and stamps lastSent.
        send(editor, true);
        if (ticker == null) {
            // One timer serves every editor and is started only when none is running.
            ticker = core.tasks().of(plugin.owner, "gallery-paint-screen").timer(1, 1, this::tick);
        }
        return true;
    }

    /**
     * The whole panel: a background, the canvas map, a title, one button per tool, the action buttons
     * and the status and hint labels.
     */
    private ScreenLayout layout(Player player) {
        List<ScreenWidget> widgets = new ArrayList<>();
        // Full-panel background; the canvas and the side column are drawn over it.
        widgets.add(ScreenWidget.fill("background", 0, 0, W, H, -266658009));
        widgets.add(ScreenWidget.map("canvas", MAP_U, MAP_V, MAP_W, MAP_H, GRID,
            lang.component(player, "paint.screen-unavailable")));

        // Side column right of the map: a title over two columns of buttons.
        double left = MAP_U + MAP_W + 0.05, colW = 0.24, rowH = 0.065, gap = 0.012;
        // With left at 0.50 the title runs to 1.5 − 0.04 = 1.46.
        widgets.add(ScreenWidget.label("title", left, 0.04, W - left - 0.04, 0.06,
            lang.component(player, "paint.screen-title")));

        PaintTool[] tools = PaintTool.values();
        for (int i = 0; i < tools.length; i++) {
            // Tools go two per row in enum order: i = 5 (LINE) lands in the right column (5 % 2 =
            // 1) of the third row (5 / 2 = 2), at v = 0.12 + 2 × 0.077 = 0.274.
            double u = left + (i % 2) * (colW + gap);
            double v = 0.12 + (i / 2) * (rowH + gap);
            // Ids are "tool-" plus the lower-case enum name with underscores kept, such as
            // "tool-brush_small"; input parses them back with PaintTool.parse.
            widgets.add(ScreenWidget.button("tool-" + tools[i].name().toLowerCase(Locale.ROOT), u, v, colW, rowH,
                lang.component(player, tools[i].key())));
        }
        // Four rows hold the eight tools at two per row, giving v = 0.12 + 4 × 0.077 + 0.02 =
        // 0.448.
        double v = 0.12 + 4 * (rowH + gap) + 0.02;
        widgets.add(ScreenWidget.button("mirror", left, v, colW, rowH, lang.component(player, "paint.label-mirror")));
        widgets.add(ScreenWidget.button("undo", left + colW + gap, v, colW, rowH, lang.component(player, "paint.menu-undo")));
        v += rowH + gap;
        widgets.add(ScreenWidget.button("redo", left, v, colW, rowH, lang.component(player, "paint.menu-redo")));
        widgets.add(ScreenWidget.button("close", left + colW + gap, v, colW, rowH, lang.component(player, "paint.screen-close")));
        // After two action rows the status starts at 0.448 + 2 × 0.077 + 0.02 = 0.622, and the
        // hint ends at 0.622 + 0.07 + 0.12 = 0.812, inside H.
        v += rowH + gap + 0.02;
        // The status label is filled in by send().
        widgets.add(ScreenWidget.label("status", left, v, 2 * colW + gap, 0.06, ""));
        widgets.add(ScreenWidget.label("hint", left, v + 0.07, 2 * colW + gap, 0.12,
            lang.component(player, "paint.screen-hint")));

        return new ScreenLayout(W, H, widgets);
    }

    private void input(Editor editor, ScreenSession session, ScreenInput input) {
        // Player and artwork are looked up fresh on each input, so input from a player who has
        // left is ignored.
        Player player = Bukkit.getPlayer(editor.player);
        Artwork artwork = paint.store.get(editor.artwork);
        if (player == null || editor.closed) {
            return;
        }
        if (input instanceof ScreenInput.Closed) {
            close(editor);
            return;
        }
        // Only clicks on a widget are handled; other input types and clicks on no widget are
        // dropped.
        if (!(input instanceof ScreenInput.Click click) || click.widgetId() == null) {
            return;
        }
        // Re-checked on every click.
        String refused = paint.refusal(player, artwork);
        // A refusal closes the session; tick then finds it closed and closes the editor.
        if (refused != null) {
            session.close();
            lang.send(player, refused, "reason", "-");
            return;
        }

        // Tool, colour and mirror changes go to the brush of the player's painter, not to the
        // editor.
        PaintBrush brush = paint.painter(player).brush;
        switch (click.widgetId()) {
            case "canvas" -> {
                // mapPixel turns the click's panel coordinates into a picture pixel {x, y}, or
                // null when the click is outside the map.
                int[] pixel = editor.map.mapPixel(click.u(), click.v(), editor.layout.width(), editor.layout.height());
                if (pixel == null) {
                    return;
                }
                // Picture rows below 128 are canvas. Every other row goes to paletteAt, which
                // returns 0 for the gap rows and the bottom band.
                if (pixel[1] < CANVAS_ROWS) {
                    // When painting is not allowed here, any held stroke is ended so it does not
                    // go on.
                    if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, player.getLocation())) {
                        editor.pen.end();
                        return;
                    }
                    int point = EaselPen.point(pixel[0], pixel[1]);
                    // Right click presses the pen; left click paints a single click.
                    if (click.right()) {
                        editor.pen.press(PaintFeature.now(), artwork, point);
                    } else {
                        editor.pen.click(artwork, point);
                    }
                } else {
                    // Palette strip: 0 means the click hit no cell.
                    byte colour = paletteAt(paint.store.palette(), pixel[0], pixel[1]);
                    // A pick ends any held stroke first, so that stroke is finished before the
                    // brush colour changes.
                    if (colour != 0) {
                        editor.pen.end();
                        brush.colour(colour);
                    }
                }
            }
            case "undo", "redo" -> {
                // Undo and redo need the same permission as painting; mirror and tool changes do
                // not.
                if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, player.getLocation())) {
                    return;
                }
                editor.pen.end();
                boolean done = click.widgetId().equals("undo") ? artwork.history().undo(artwork.canvas())
                    : artwork.history().redo(artwork.canvas());
                // changed runs only when undo or redo did something; the screen is still marked
                // dirty below either way.
                if (done) {
                    artwork.changed();
                }
            }
            case "mirror" -> {
                editor.pen.end();
                // Each click flips mirror.
                brush.mirror(!brush.mirror());
            }
            case "close" -> {
                // Returns before marking dirty; tick then finds the session closed and closes the
                // editor.
                session.close();
                return;
            }
            default -> { // tool-*
                // Other ids, such as the labels, change no tool here but still mark the editor
                // dirty below.
                if (click.widgetId().startsWith("tool-")) {
                    editor.pen.end();
                    // "tool-brush_small" becomes "brush_small" and parses to BRUSH_SMALL; an
                    // unknown suffix keeps the current tool.
                    brush.tool(PaintTool.parse(click.widgetId().substring(5), brush.tool()));
                }
            }
        }
        // Reached by every handled click that did not return early, so a later tick resends
        // picture and status.
        editor.dirty = true;
        paint.screenChanged(player, artwork);
    }

    private void tick() {
        long now = PaintFeature.now();
        // Iterates a copy because close removes editors from the map during the loop.
        for (Editor editor : List.copyOf(editors.values())) {
            Player player = Bukkit.getPlayer(editor.player);
            Artwork artwork = paint.store.get(editor.artwork);
            // A departed player, a removed artwork or a missing or closed session ends the editor,
            // which also saves its pixels.
            if (player == null || artwork == null || editor.session == null || !editor.session.isOpen()) {
                close(editor);
                continue;
            }

            // Let a held pen age; if it lifted itself, redraw.
            if (editor.pen.down()) {
                // Checking down before and after idle catches the moment the pen lifts.
                editor.pen.idle(now);
                if (!editor.pen.down()) {
                    editor.dirty = true;
                    paint.screenChanged(player, artwork);
                }
            }

            // Once, a while after opening: tell the player if the client does not show the canvas map.
            if (!editor.mapsChecked && now - editor.opened > 40) {
                // Marked before the check, so the message goes out at most once per editor; 40 is
                // in PaintFeature.now() units.
                editor.mapsChecked = true;
                if (!editor.session.showsMap("canvas")) {
                    lang.send(player, "paint.screen-no-maps");
                }
            }

            // Throttled: at most one picture send every previewTicks.
            if (editor.dirty && PaintFeature.elapsed(now, editor.lastSent, paint.previewTicks())) {
                // send clears dirty and stamps lastSent, which the next elapsed check measures
                // from.
                send(editor, false);
            }
        }
        // Stop ticking when nobody is painting; open() restarts it.
        if (editors.isEmpty() && ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /** Push the composed picture and the status label. */
    private void send(Editor editor, boolean first) {
        // Does nothing while the player or artwork is gone or no session is attached.
        Player player = Bukkit.getPlayer(editor.player);
        Artwork artwork = paint.store.get(editor.artwork);
        if (player == null || artwork == null || editor.session == null) {
            return;
        }
        PaintBrush brush = paint.painter(player).brush;

        // The whole picture is recomposed and sent each time.
        editor.session.setMap("canvas", picture(artwork.canvas(), paint.store.palette(), brush.colour()));

        // The mirror argument is empty while mirror is off; the colour is the palette's hex for
        // the brush colour.
        editor.session.setText("status", lang.component(player, "paint.screen-status",
            "tool", lang.plain(player, brush.tool().key()),
            "colour", paint.store.palette().hex(brush.colour()),
            "mirror", brush.mirror() ? lang.plain(player, "paint.mirror-on") : ""));
        editor.dirty = false;
        editor.lastSent = PaintFeature.now();
    }

    /**
     * The whole picture, row-major over {@link #GRID}: the canvas, then the hue-ordered palette strip
     * in cells of {@link #COLUMNS} per row with the current colour outlined, then a band filled with
     * the current colour.
     */
    static byte[] picture(PaintCanvas canvas, PaintPalette palette, byte current) {
        int width = GRID.pixelWidth();
        int height = GRID.pixelHeight();
        // The canvas copy writes 128 × 128 = 16384 bytes from index 0, so canvas row r lands on
        // picture row r only while the picture is 128 pixels wide, matching CANVAS_ROWS and the
        // click test in input.
        byte[] out = new byte[width * height];
        // Whatever is not drawn afterwards keeps TRANSPARENT, such as cell gaps, unused cells and
        // the frame around the bottom band.
        Arrays.fill(out, TRANSPARENT);

        // The 128×128 canvas pixels.
        System.arraycopy(canvas.pixels(), 0, out, 0, PaintCanvas.PIXELS);

        // Cells follow the palette's hue order, which is the same order paletteAt indexes back
        // from a click.
        List<Byte> order = palette.hueOrder();
        for (int i = 0; i < order.size(); i++) {
            int cx = (i % COLUMNS) * CELL_W;
            // For i = 17: cx = 1 × 8 = 8 and cy = 130 + 1 × 7 = 137, so the cell fills x 8–14 and
            // y 137–142.
            int cy = PALETTE_TOP + (i / COLUMNS) * CELL_H;
            byte colour = order.get(i);
            // The last column and row of each cell stay as a gap.
            for (int y = cy; y < cy + CELL_H - 1; y++) {
                for (int x = cx; x < cx + CELL_W - 1; x++) {
                    out[y * width + x] = colour;
                }
            }
            // Current colour: a line along the top and bottom of its cell.
            if (colour == current) {
                // Both lines lie inside the filled area, on the cell's first row cy and its last
                // filled row cy + 5.
                for (int x = cx; x < cx + CELL_W - 1; x++) {
                    out[cy * width + x] = CURRENT_OUTLINE;
                    out[(cy + CELL_H - 2) * width + x] = CURRENT_OUTLINE;
                }
            }
        }

        // Bottom band: the current colour, with a one-pixel border.
        for (int y = CURRENT_TOP; y < height - 1; y++) {
            // x runs from 1 to width − 2 and y from 244 to height − 2, which leaves a one-pixel
            // TRANSPARENT frame on the left, right and bottom.
            for (int x = 1; x < width - 1; x++) {
                out[y * width + x] = current;
            }
        }
        return out;
    }

    /**
     * The palette colour under a point of the picture, or 0 when the point is in no cell.
     */
    static byte paletteAt(PaintPalette palette, int x, int y) {
        // Canvas rows, the gap rows 128–129 and the bottom band from 244 down are not palette.
        if (y < PALETTE_TOP || y >= CURRENT_TOP) {
            return 0;
        }
        // Gap pixels count toward their cell: x = 15, y = 143 still gives column 1, row 1, index
        // 17, the cell drawn at x 8–14, y 137–142.
        int column = x / CELL_W;
        int row = (y - PALETTE_TOP) / CELL_H;
        int index = row * COLUMNS + column;
        List<Byte> order = palette.hueOrder();
        // A column past 15 or an index past the end of the hue order gives 0.
        return column >= COLUMNS || index < 0 || index >= order.size() ? 0 : order.get(index);
    }

    /** Colour the picture is filled with before anything is drawn. */
    static final byte TRANSPARENT = 119;

    /** Colour of the outline marking the current palette cell. */
    private static final byte CURRENT_OUTLINE = PaintPalette.WHITE;

    /**
     * Close one live session: end the stroke, push the dirty region to the maps and save the pixels.
     */
    private void close(Editor editor) {
        // A second call, from tick after input or from forget, does nothing.
        if (editor.closed) {
            return;
        }
        editor.closed = true;
        editor.pen.end();
        // Two-argument remove drops the entry only while it still maps to this editor, so a newer
        // editor registered for the same player stays.
        editors.remove(editor.player, editor);
        Artwork artwork = paint.store.get(editor.artwork);
        Bukkit.getPlayer(editor.player);
        if (artwork != null) {
            // takeDirty gives the changed canvas rectangle, or null when nothing changed; the
            // pixels are saved in either case.
            int[] rect = artwork.canvas().takeDirty();
            if (rect != null) {
                paint.maps.push(artwork, rect);
            }
            paint.store.savePixels(artwork);
        }
    }

    /** End the current stroke of every open session on this artwork. */
    void endStrokes(UUID artwork) {
        // Only pens are ended and the map is not modified, so no copy is needed.
        for (Editor editor : editors.values()) {
            if (editor.artwork.equals(artwork)) {
                editor.pen.end();
            }
        }
    }

    /** Close one player's session, if any. */
    void forget(UUID player) {
        Editor editor = editors.get(player);
        if (editor == null) {
            return;
        }
        // The session is closed first, then the editor is closed at once rather than left for
        // tick.
        if (editor.session != null && editor.session.isOpen()) {
            editor.session.close();
        }
        close(editor);
    }

    void closeAll() {
        // Iterates a copy because forget removes each editor from the map.
        for (Editor editor : List.copyOf(editors.values())) {
            forget(editor.player);
        }
    }
}
