/* Stand-in for Vystorm Core's screen service (gui().screens()): keeps each player's open screen session
   and hands it the player's inputs; the test-facing methods play a player clicking on the screen. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.screen.ScreenInput;
import Vystorm.vystorm_core.screen.ScreenLayout;
import Vystorm.vystorm_core.screen.ScreenOpenResult;
import Vystorm.vystorm_core.screen.ScreenSession;
import Vystorm.vystorm_core.screen.ScreenSpec;
import Vystorm.vystorm_core.screen.ScreenWidget;
import Vystorm.vystorm_core.screen.Screens;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public class ScreenService {
    private final Map<UUID, Session> sessions = new HashMap<>();
    private final Set<UUID> unsupported = new HashSet<>();
    private final Set<Inventory> chests = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Screens screens = new Screens() {
        @Override
        public ScreenOpenResult open(Player player, ScreenSpec spec) {
            if (unsupported.contains(player.getUniqueId())) {
                if (spec.fallback != null) spec.fallback.accept(player);
                return new ScreenOpenResult(false, spec.mode);
            }
            close(player);
            sessions.put(player.getUniqueId(), new Session(player, spec));
            return new ScreenOpenResult(true, ScreenSpec.Mode.PINNED);
        }

        @Override
        public void close(Player player) {
            Session s = sessions.get(player.getUniqueId());
            if (s != null) s.close();
        }

        @Override
        public Optional<ScreenSession> session(Player player) { return Optional.ofNullable(sessions.get(player.getUniqueId())); }
    };

    public Screens of(Plugin owner) { return screens; }

    /** Marks a plugin-built chest to stay a chest. */
    public void keepAsChest(Inventory inventory) { chests.add(inventory); }

    public boolean keptAsChest(Inventory inventory) { return chests.contains(inventory); }

    /** Marks a player whose client cannot show screens: open then runs the spec's fallback. */
    public void unsupported(Player player, boolean value) {
        if (value) unsupported.add(player.getUniqueId());
        else unsupported.remove(player.getUniqueId());
    }

    /** The player's open session, or null. */
    public Session session(Player player) { return sessions.get(player.getUniqueId()); }

    /** Clicks the middle of a widget. */
    public void clickWidget(Player player, String widgetId, boolean right) {
        Session s = required(player);
        ScreenWidget w = s.widget(widgetId);
        if (w == null) throw new IllegalArgumentException("No screen widget " + widgetId);
        s.deliver(new ScreenInput.Click(widgetId, w.x + w.w / 2, w.y + w.h / 2, right));
    }

    /** Clicks a panel point; the hit is the topmost button or map there, else none (null id). */
    public void clickAt(Player player, double u, double v, boolean right) {
        Session s = required(player);
        List<ScreenWidget> widgets = s.layout.widgets();
        String hit = null;
        for (int i = widgets.size() - 1; i >= 0 && hit == null; i--) {
            ScreenWidget w = widgets.get(i);
            if ((w.kind.equals("button") || w.kind.equals("map")) && w.contains(u, v)) hit = w.id;
        }
        s.deliver(new ScreenInput.Click(hit, u, v, right));
    }

    private Session required(Player player) {
        Session s = session(player);
        if (s == null) throw new IllegalStateException(player.getName() + " has no open screen");
        return s;
    }

    public final class Session implements ScreenSession {
        public final Player player;
        public final ScreenSpec spec;
        private ScreenLayout layout;
        private boolean open = true;
        private final Map<String, Component> texts = new HashMap<>();
        private final Map<String, byte[]> maps = new HashMap<>();

        Session(Player player, ScreenSpec spec) {
            this.player = player;
            this.spec = spec;
            this.layout = spec.layout;
        }

        public ScreenLayout layout() { return layout; }

        /** The plain text a label or button shows now. */
        public String text(String widgetId) {
            Object text = texts.containsKey(widgetId) ? texts.get(widgetId) : widget(widgetId).text;
            return text instanceof Component c ? Texts.plain(player, c) : String.valueOf(text);
        }

        /** The pixels last sent to a map widget, or null. */
        public byte[] map(String widgetId) { return maps.get(widgetId); }

        @Override
        public void setLayout(ScreenLayout layout) {
            this.layout = layout;
            texts.clear();
        }

        /** Closes the screen and delivers Closed to the spec's onInput. */
        @Override
        public void close() {
            if (!open) return;
            open = false;
            sessions.remove(player.getUniqueId(), this);
            deliver(new ScreenInput.Closed());
        }

        @Override
        public boolean isOpen() { return open; }

        @Override
        public boolean showsMap(String widgetId) {
            ScreenWidget w = widget(widgetId);
            return open && w != null && w.grid != null;
        }

        @Override
        public void setMap(String widgetId, byte[] pixels) { maps.put(widgetId, pixels.clone()); }

        @Override
        public void setText(String widgetId, Component text) { texts.put(widgetId, text); }

        ScreenWidget widget(String id) {
            return layout.widgets().stream().filter(w -> id.equals(w.id)).findFirst().orElse(null);
        }

        void deliver(ScreenInput input) {
            if (spec.onInput != null) spec.onInput.accept(this, input);
        }
    }
}
