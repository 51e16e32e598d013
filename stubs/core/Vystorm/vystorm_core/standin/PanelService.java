/* Stand-in for Vystorm Core's panel service (gui().panels()): keeps each owner's panel specs, renders
   them for players and runs widget callbacks; the test-facing methods play a player using the panel. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PanelService {
    private final Map<Plugin, Scope> scopes = new HashMap<>();
    private final Map<UUID, Open> open = new HashMap<>();
    private final Set<UUID> unsupported = new HashSet<>();

    public Panels of(Plugin owner) { return scopes.computeIfAbsent(owner, Scope::new); }

    /** Unregisters every panel of the owner (and its menu entries) and closes its open panels. */
    public void release(Plugin owner) {
        Scope scope = scopes.remove(owner);
        if (scope == null) return;
        scope.specs.forEach((id, spec) -> { if (spec.category != null) MenuEntries.remove(owner, id); });
        open.values().removeIf(o -> o.scope == scope);
    }

    /** Marks a player whose client cannot show panels: open then runs the spec's fallback. */
    public void unsupported(Player player, boolean value) {
        if (value) unsupported.add(player.getUniqueId());
        else unsupported.remove(player.getUniqueId());
    }

    /** The player's open panel, or null. */
    public Panel view(Player player) {
        Open o = open.get(player.getUniqueId());
        return o == null ? null : o.panel;
    }

    /** Every visible string of the open panel, in order (only the open tab of each Tabs). */
    public List<String> texts(Player player) {
        List<String> out = new ArrayList<>();
        Panel panel = view(player);
        if (panel == null) return out;
        add(out, player, panel.title);
        add(out, player, panel.subtitle);
        panel.children.forEach(n -> texts(out, player, n));
        panel.footer.forEach(n -> texts(out, player, n));
        return out;
    }

    /** Clicks a button; one with a confirm asks through the dialogs service first. */
    public Result click(Player player, String buttonId) {
        return use(player, Ui.Button.class, buttonId, (b, a) -> {
            if (b.disabled) return new Result(false, null);
            if (b.confirmTitle == null) return press(b, a);
            Open o = open.get(player.getUniqueId());
            CoreApi.api().orElseThrow().dialogs().confirm(a.scope.owner, player, b.confirmTitle, b.confirmMessage,
                    () -> report(player, press(b, a)), () -> {},
                    p -> open.get(p.getUniqueId()) == o && o.spec.access.test(p));
            return Result.ok();
        });
    }

    public Result select(Player player, String listId, String key) {
        return use(player, Ui.ListView.class, listId, (l, a) -> {
            l.selected = key;
            return l.onSelect == null ? Result.ok() : l.onSelect.handle(a, key);
        });
    }

    public Result toggle(Player player, String id, boolean value) {
        return use(player, Ui.Toggle.class, id, (t, a) -> {
            t.value = value;
            return t.onChange == null ? Result.ok() : t.onChange.handle(a, value);
        });
    }

    /** Types into an input; one inside a form keeps the value for the form's submit. */
    public Result input(Player player, String id, String value) {
        return use(player, Ui.Input.class, id, (i, a) -> {
            i.value = value;
            return i.onChange == null ? Result.ok() : i.onChange.handle(a, value);
        });
    }

    public Result number(Player player, String id, double value) {
        return use(player, Ui.NumberField.class, id, (n, a) -> {
            if (n.disabled) return new Result(false, null);
            n.value = value;
            return n.onChange == null ? Result.ok() : n.onChange.handle(a, value);
        });
    }

    public Result choose(Player player, String selectId, String value) {
        return use(player, Ui.Select.class, selectId, (s, a) -> {
            s.value = value;
            return s.onChange == null ? Result.ok() : s.onChange.handle(a, value);
        });
    }

    /** Submits a form with its inputs' values, overridden by the given ones. */
    public Result submit(Player player, String formId, Map<String, Object> values) {
        return use(player, Ui.Form.class, formId, (f, a) -> {
            Map<String, Object> all = new LinkedHashMap<>();
            for (Ui.Node n : f.children) if (n instanceof Ui.Input i && i.value != null) all.put(i.id, i.value);
            all.putAll(values);
            return f.onSubmit == null ? Result.ok() : f.onSubmit.handle(a, all);
        });
    }

    /** Opens a tab; the choice survives refreshes. */
    public Result tab(Player player, String tabsId, String tabId) {
        return use(player, Ui.Tabs.class, tabsId, (t, a) -> {
            open.get(player.getUniqueId()).tabs.put(tabsId, tabId);
            t.selected = tabId;
            return Result.ok();
        });
    }

    private Result press(Ui.Button b, Act a) {
        if (b.navigate != null) {
            a.scope.open(a.player, b.navigate);
            return Result.ok();
        }
        return b.onClick == null ? Result.ok() : b.onClick.apply(a);
    }

    private <T extends Ui.Node> Result use(Player player, Class<T> type, String id, BiFunction<T, Act, Result> run) {
        Open o = open.get(player.getUniqueId());
        if (o == null) throw new IllegalStateException(player.getName() + " has no open panel");
        if (!o.spec.access.test(player)) {
            open.remove(player.getUniqueId());
            return new Result(false, null);
        }
        List<Ui.Node> roots = new ArrayList<>(o.panel.children);
        roots.addAll(o.panel.footer);
        Ui.Node widget = find(roots, type, id);
        if (widget == null) throw new IllegalArgumentException("No " + type.getSimpleName() + " '" + id + "' in the open panel");
        return report(player, run.apply(type.cast(widget), new Act(o.scope, player)));
    }

    private static Ui.Node find(List<Ui.Node> nodes, Class<?> type, String id) {
        for (Ui.Node n : nodes) {
            if (type.isInstance(n) && id.equals(n.id)) return n;
            Ui.Node found = find(n.children, type, id);
            if (found != null) return found;
        }
        return null;
    }

    /** Shows a callback's message as a chat line: an error's reason, or a success's confirmation. */
    private static Result report(Player player, Result result) {
        if (result != null && result.message() != null && !result.message().isEmpty())
            player.sendMessage(Component.text(result.message()));
        return result;
    }

    private static void texts(List<String> out, Player p, Ui.Node node) {
        switch (node) {
            case Ui.ListView l -> {
                for (Ui.ListItem i : l.items) {
                    add(out, p, i.title);
                    add(out, p, i.subtitle);
                    add(out, p, i.right);
                }
                if (l.items.isEmpty()) add(out, p, l.empty);
            }
            case Ui.Button b -> add(out, p, b.label);
            case Ui.Form f -> add(out, p, f.submitLabel);
            case Ui.Kv k -> k.rows.forEach(r -> { add(out, p, r[0]); add(out, p, r[1]); });
            case Ui.Badge b -> add(out, p, b.text);
            case Ui.Section s -> add(out, p, s.title);
            case Ui.Select s -> { add(out, p, s.label); add(out, p, s.options.get(s.value)); }
            case Ui.Toggle t -> { add(out, p, t.label); add(out, p, t.description); }
            case Ui.Input i -> { add(out, p, i.label); add(out, p, i.value); }
            case Ui.NumberField n -> add(out, p, n.label);
            case Ui.Heading h -> add(out, p, h.text);
            case Ui.Text t -> add(out, p, t.text);
            case Ui.Lines l -> l.lines.stream().limit(l.maxLines).forEach(line -> add(out, p, line));
            case Ui.Tabs t -> {
                t.tabs.forEach(tab -> add(out, p, tab.label()));
                t.tabs.stream().filter(tab -> t.selected == null || tab.id().equals(t.selected)).findFirst()
                        .ifPresent(tab -> texts(out, p, tab.content()));
                return;
            }
            default -> {}
        }
        node.children.forEach(n -> texts(out, p, n));
    }

    private static void add(List<String> out, Player viewer, Object text) {
        String s = text instanceof Component c ? Texts.plain(viewer, c)
                : text == null ? "" : Texts.plain(viewer, text.toString());
        if (!s.isEmpty()) out.add(s);
    }

    private static final class Open {
        final Scope scope;
        final PanelSpec spec;
        final Map<String, String> tabs = new HashMap<>();
        Panel panel;

        Open(Scope scope, PanelSpec spec) { this.scope = scope; this.spec = spec; }
    }

    private final class Scope implements Panels {
        final Plugin owner;
        final Map<String, PanelSpec> specs = new LinkedHashMap<>();

        Scope(Plugin owner) { this.owner = owner; }

        @Override
        public void register(String id, PanelSpec spec) {
            specs.put(id, spec);
            if (spec.category != null)
                MenuEntries.add(owner, id, spec.title, spec.icon, spec.access, p -> open(p, id), spec.description);
        }

        @Override
        public PanelOpenResult open(Player player, String id) {
            PanelSpec spec = specs.get(id);
            if (spec == null) throw new IllegalArgumentException("Unknown panel " + id);
            if (!spec.access.test(player)) return PanelOpenResult.NONE;
            if (unsupported.contains(player.getUniqueId())) {
                if (spec.fallback == null) return PanelOpenResult.NONE;
                spec.fallback.accept(player);
                return PanelOpenResult.FALLBACK;
            }
            Open o = new Open(this, spec);
            o.panel = spec.render.apply(new Act(this, player));
            open.put(player.getUniqueId(), o);
            return PanelOpenResult.OPENED;
        }
    }

    /** The render context and the callback action of one player in one owner's panels. */
    private final class Act implements PanelContext, PanelAction {
        final Scope scope;
        final Player player;

        Act(Scope scope, Player player) { this.scope = scope; this.player = player; }

        @Override
        public Player player() { return player; }

        @Override
        public String text(String key, Object... placeholders) {
            return Texts.lang(scope.owner).plain(player, key, placeholders);
        }

        @Override
        public void refresh() {
            Open o = open.get(player.getUniqueId());
            if (o == null || o.scope != scope) return;
            if (!o.spec.access.test(player)) {
                open.remove(player.getUniqueId());
                return;
            }
            o.panel = o.spec.render.apply(this);
            o.tabs.forEach((tabs, tab) -> {
                if (find(o.panel.children, Ui.Tabs.class, tabs) instanceof Ui.Tabs t
                        && t.tabs.stream().anyMatch(x -> x.id().equals(tab))) t.selected = tab;
            });
        }

        @Override
        public void closeAndThen(Consumer<Player> then) {
            open.remove(player.getUniqueId());
            then.accept(player);
        }
    }
}
