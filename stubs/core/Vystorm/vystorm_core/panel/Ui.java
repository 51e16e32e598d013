/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.Ui): the panel widgets this project builds, as plain fields. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.Material;

public final class Ui {
    private Ui() {}

    @FunctionalInterface
    public interface Change<T> {
        Result handle(PanelAction action, T value);
    }

    /** Common supertype of every widget; children are the nested widgets (every tab's content for Tabs). */
    public abstract static class Node {
        public String id;
        public final List<Node> children = new ArrayList<>();

        Node(String id) { this.id = id; }
    }

    public record Icon(Material material) {}

    public static final class ListItem {
        public final String key;
        public final Object title;
        public Icon icon;
        public String subtitle, right;

        ListItem(String key, Object title) { this.key = key; this.title = title; }

        public ListItem icon(Icon icon) { this.icon = icon; return this; }

        public ListItem subtitle(String subtitle) { this.subtitle = subtitle; return this; }

        public ListItem right(String right) { this.right = right; return this; }
    }

    public static final class ListView extends Node {
        public final List<ListItem> items = new ArrayList<>();
        public String selected, empty;
        public Change<String> onSelect;
        public int grow;

        ListView(String id) { super(id); }

        public <T> ListView items(List<T> rows, Function<T, ListItem> render) {
            rows.forEach(row -> items.add(render.apply(row)));
            return this;
        }

        public ListView selected(String key) { selected = key; return this; }

        public ListView empty(String text) { empty = text; return this; }

        public ListView onSelect(Change<String> onSelect) { this.onSelect = onSelect; return this; }

        public ListView grow(int grow) { this.grow = grow; return this; }
    }

    public static final class Box extends Node {
        public final boolean column;
        public int gap, grow;
        public boolean wrap;

        Box(boolean column) { super(null); this.column = column; }

        public Box gap(int gap) { this.gap = gap; return this; }

        public Box grow(int grow) { this.grow = grow; return this; }

        public Box wrap() { wrap = true; return this; }

        public Box child(Node child) { children.add(child); return this; }

        public Box children(Node... nodes) { children.addAll(List.of(nodes)); return this; }
    }

    public static final class Button extends Node {
        /** A String or a Component. */
        public Object label;
        public Icon icon;
        public String style, tooltip, confirmTitle, confirmMessage, navigate;
        public boolean disabled;
        public Function<PanelAction, Result> onClick;

        Button(String id) { super(id); }

        public Button label(Object label) { this.label = label; return this; }

        public Button icon(Icon icon) { this.icon = icon; return this; }

        public Button primary() { style = "primary"; return this; }

        public Button danger() { style = "danger"; return this; }

        public Button ghost() { style = "ghost"; return this; }

        public Button disabled(boolean disabled) { this.disabled = disabled; return this; }

        public Button tooltip(String tooltip) { this.tooltip = tooltip; return this; }

        /** Asks the player to confirm before onClick runs. */
        public Button confirm(String title, String message) {
            confirmTitle = title;
            confirmMessage = message;
            return this;
        }

        public Button onClick(Function<PanelAction, Result> onClick) { this.onClick = onClick; return this; }

        /** Opens another panel of the same owner. */
        public Button navigate(String panelId, String argument) { navigate = panelId; return this; }
    }

    public static final class Form extends Node {
        public final String submitLabel;
        public Change<Map<String, Object>> onSubmit;

        Form(String id, String submitLabel) { super(id); this.submitLabel = submitLabel; }

        public Form child(Node child) { children.add(child); return this; }

        public Form onSubmit(Change<Map<String, Object>> onSubmit) { this.onSubmit = onSubmit; return this; }
    }

    public static final class Tabs extends Node {
        public record Tab(String id, String label, Node content) {}

        public final List<Tab> tabs = new ArrayList<>();
        /** The open tab; null means the first. */
        public String selected;

        Tabs(String id) { super(id); }

        public Tabs tab(String id, String label, Node content) {
            tabs.add(new Tab(id, label, content));
            children.add(content);
            return this;
        }

        public Tabs select(String tabId) { selected = tabId; return this; }
    }

    public static final class Kv extends Node {
        /** {label, value} pairs. */
        public final List<String[]> rows = new ArrayList<>();

        Kv() { super(null); }

        public Kv id(String id) { this.id = id; return this; }

        public Kv row(String label, String value) { rows.add(new String[] {label, value}); return this; }
    }

    public static final class Badge extends Node {
        public final String text;

        Badge(String text) { super(null); this.text = text; }

        public Badge id(String id) { this.id = id; return this; }
    }

    public static final class Section extends Node {
        public final String title;
        public boolean list;

        Section(String title) { super(null); this.title = title; }

        public Section list() { list = true; return this; }

        public Section child(Node child) { children.add(child); return this; }

        public Section children(Node... nodes) { children.addAll(List.of(nodes)); return this; }
    }

    public static final class Select extends Node {
        public final String label;
        public String value;
        /** Option value to label, in order. */
        public final Map<String, String> options = new LinkedHashMap<>();
        public Change<String> onChange;

        Select(String id, String label) { super(id); this.label = label; }

        public Select value(String value) { this.value = value; return this; }

        public Select option(String value, String label) { options.put(value, label); return this; }

        public Select onChange(Change<String> onChange) { this.onChange = onChange; return this; }
    }

    public static final class Grid extends Node {
        public final int columns;
        public int gap;

        Grid(int columns) { super(null); this.columns = columns; }

        public Grid gap(int gap) { this.gap = gap; return this; }

        public Grid child(Node child) { children.add(child); return this; }
    }

    public static final class Toggle extends Node {
        public final String label;
        public boolean value;
        public String description;
        public Change<Boolean> onChange;

        Toggle(String id, String label) { super(id); this.label = label; }

        public Toggle value(boolean value) { this.value = value; return this; }

        public Toggle description(String description) { this.description = description; return this; }

        public Toggle onChange(Change<Boolean> onChange) { this.onChange = onChange; return this; }
    }

    public static final class Input extends Node {
        public final String label;
        public String value;
        public int maxLength;
        public Change<String> onChange;

        Input(String id, String label) { super(id); this.label = label; }

        public Input value(String value) { this.value = value; return this; }

        public Input maxLength(int maxLength) { this.maxLength = maxLength; return this; }

        public Input onChange(Change<String> onChange) { this.onChange = onChange; return this; }
    }

    public static final class NumberField extends Node {
        public final String label;
        public double min, max, step, value;
        public int decimals;
        public boolean disabled;
        public String tooltip;
        public Change<Double> onChange;

        NumberField(String id, String label) { super(id); this.label = label; }

        public NumberField range(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
            return this;
        }

        public NumberField value(double value) { this.value = value; return this; }

        public NumberField decimals(int decimals) { this.decimals = decimals; return this; }

        public NumberField disabled(boolean disabled) { this.disabled = disabled; return this; }

        public NumberField tooltip(String tooltip) { this.tooltip = tooltip; return this; }

        public NumberField onChange(Change<Double> onChange) { this.onChange = onChange; return this; }
    }

    public static final class Heading extends Node {
        /** A String or a Component. */
        public final Object text;
        public int level = 2;

        Heading(Object text) { super(null); this.text = text; }

        public Heading level(int level) { this.level = level; return this; }
    }

    public static final class Text extends Node {
        public final String text;

        Text(String text) { super(null); this.text = text; }
    }

    public static final class Lines extends Node {
        /** Strings or Components. */
        public final List<Object> lines;
        public int maxLines = Integer.MAX_VALUE;

        Lines(Object... lines) { super(null); this.lines = Arrays.asList(lines); }

        public Lines maxLines(int maxLines) { this.maxLines = maxLines; return this; }
    }

    public static ListView list(String id) { return new ListView(id); }

    public static ListItem listItem(String key, Object title) { return new ListItem(key, title); }

    public static Icon item(Material material) { return new Icon(material); }

    public static Box col() { return new Box(true); }

    public static Box row() { return new Box(false); }

    public static Heading heading(Object text) { return new Heading(text); }

    public static Text text(String text) { return new Text(text); }

    public static Button button(String id) { return new Button(id); }

    public static Form form(String id, String submitLabel) { return new Form(id, submitLabel); }

    public static Input input(String id, String label) { return new Input(id, label); }

    public static Tabs tabs(String id) { return new Tabs(id); }

    public static Kv kv() { return new Kv(); }

    public static Badge badge(String text) { return new Badge(text); }

    public static Toggle toggle(String id, String label) { return new Toggle(id, label); }

    public static Section section(String title) { return new Section(title); }

    public static NumberField number(String id, String label) { return new NumberField(id, label); }

    public static Select select(String id, String label) { return new Select(id, label); }

    public static Grid grid(int columns) { return new Grid(columns); }

    public static Lines lines(Object... lines) { return new Lines(lines); }
}
