/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.Panel): a rendered page, as plain fields. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.List;

public final class Panel {
    public enum Size { LARGE }

    public final String title;
    /** A String or a Component. */
    public Object subtitle;
    public Ui.Icon icon;
    public Size size;
    public final List<Ui.Node> children = new ArrayList<>();
    public final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) { this.title = title; }

    public static Panel page(String title) { return new Panel(title); }

    public Panel subtitle(Object subtitle) { this.subtitle = subtitle; return this; }

    public Panel icon(Ui.Icon icon) { this.icon = icon; return this; }

    public Panel size(Size size) { this.size = size; return this; }

    public Panel child(Ui.Node child) { children.add(child); return this; }

    public Panel children(Ui.Node... nodes) { children.addAll(List.of(nodes)); return this; }

    public Panel footer(Ui.Button... buttons) { footer.addAll(List.of(buttons)); return this; }
}
