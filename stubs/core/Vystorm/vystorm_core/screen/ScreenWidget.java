/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.ScreenWidget): one widget of a screen layout, as plain fields. */
package Vystorm.vystorm_core.screen;

import net.kyori.adventure.text.Component;

public final class ScreenWidget {
    /** A grid of maps, 128 x 128 pixels each. */
    public record MapGrid(int columns, int rows) {
        public int pixelWidth() { return columns * 128; }

        public int pixelHeight() { return rows * 128; }
    }

    /** "label", "button", "fill" or "map". */
    public final String kind, id;
    public final double x, y, w, h;
    /** A String or a Component (the fallback text of a map). */
    public final Object text;
    public final int argb;
    public final MapGrid grid;
    public double textHeight;

    private ScreenWidget(String kind, String id, double x, double y, double w, double h, Object text, int argb,
            MapGrid grid) {
        this.kind = kind;
        this.id = id;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.text = text;
        this.argb = argb;
        this.grid = grid;
    }

    public static ScreenWidget label(String id, double x, double y, double w, double h, Object text) {
        return new ScreenWidget("label", id, x, y, w, h, text, 0, null);
    }

    public static ScreenWidget button(String id, double x, double y, double w, double h, Object text) {
        return new ScreenWidget("button", id, x, y, w, h, text, 0, null);
    }

    public static ScreenWidget fill(String id, double x, double y, double w, double h, int argb) {
        return new ScreenWidget("fill", id, x, y, w, h, null, argb, null);
    }

    public static ScreenWidget map(String id, double x, double y, double w, double h, MapGrid grid,
            Component fallbackText) {
        return new ScreenWidget("map", id, x, y, w, h, fallbackText, 0, grid);
    }

    public ScreenWidget withTextHeight(double height) { textHeight = height; return this; }

    public String id() { return id; }

    public boolean contains(double u, double v) { return u >= x && v >= y && u < x + w && v < y + h; }

    /** The picture pixel {x, y} under panel point (u, v), or null when it is not on this map widget. */
    public int[] mapPixel(double u, double v, double panelWidth, double panelHeight) {
        if (grid == null || !contains(u, v) || u > panelWidth || v > panelHeight) return null;
        return new int[] {(int) ((u - x) / w * grid.pixelWidth()), (int) ((v - y) / h * grid.pixelHeight())};
    }
}
