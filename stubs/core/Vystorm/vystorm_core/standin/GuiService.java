/* Stand-in for Vystorm Core's gui service: core menu entries (/vmenu), panels and screens. */
package Vystorm.vystorm_core.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class GuiService {
    private record Entry(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
            Consumer<Player> open, String descriptionRef) {}

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final PanelService panels = new PanelService();
    private final ScreenService screens = new ScreenService();

    public void registerMenu(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
            Consumer<Player> open, String group, String descriptionRef) {
        add(owner, id, titleRef, icon, visible, open, descriptionRef);
    }

    public void unregisterMenu(Plugin owner, String id) {
        entries.remove(owner.getName() + ":" + id);
    }

    public PanelService panels() {
        return panels;
    }

    public ScreenService screens() {
        return screens;
    }

    void add(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
            Consumer<Player> open, String descriptionRef) {
        entries.put(owner.getName() + ":" + id, new Entry(owner, id, titleRef, icon, visible, open, descriptionRef));
    }

    private List<Entry> visible(Player player) {
        return entries.values().stream().filter(e -> e.owner().isEnabled() && e.visible().test(player)).toList();
    }

    /** The ids of the entries the player may see. */
    public List<String> ids(Player player) {
        return visible(player).stream().map(Entry::id).toList();
    }

    /** /vmenu lists the entries the player may see; /vmenu id opens one. */
    void vmenu(Player player, String id) {
        if (id != null) {
            visible(player).stream().filter(e -> e.id().equalsIgnoreCase(id)).findFirst().ifPresentOrElse(
                e -> e.open().accept(player), () -> player.sendMessage(Component.text("No menu entry " + id + ".")));
            return;
        }
        player.sendMessage(Component.text("Vystorm menu:"));
        for (Entry e : visible(player)) {
            String description = e.descriptionRef() == null ? "" : " - " + Texts.plain(player, e.descriptionRef());
            player.sendMessage(Component.text(" " + e.id() + ": " + Texts.plain(player, e.titleRef()) + description));
        }
    }
}
