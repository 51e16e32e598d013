/*
 * Shows a motif picker as a custom screen where each painting's image is drawn through a per-motif
 * font glyph, and falls back to the chest menu when the player's assets or the core cannot support
 * it. register builds the font resources that the tiles rely on. open checks the player's assets
 * and builds a picker whose layout and input share the mutable page field. A click on a tile or
 * its name closes the screen and passes the motif key to the plugin.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.pack.AssetRequirement;
import Vystorm.vystorm_core.screen.ScreenInput;
import Vystorm.vystorm_core.screen.ScreenLayout;
import Vystorm.vystorm_core.screen.ScreenOpenResult;
import Vystorm.vystorm_core.screen.ScreenSession;
import Vystorm.vystorm_core.screen.ScreenSpec;
import Vystorm.vystorm_core.screen.ScreenWidget;
import Vystorm.vystorm_core.screen.Screens;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Art;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class MotifScreen {

    private static final String MODULE = "vystormgallery_motifs";
    /**
     * Eight tiles per page, laid out as four columns by two rows.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Every motif font maps this one character to a painting image; each tile draws the same glyph
     * in a different font.
     */
    private static final String GLYPH = "\ue000";

    private final GalleryPlugin plugin;
    private final Player player;
    private final UUID painting;
    private final List<Cycle.Variant> motifs;
    private int page;

    /** Registers the client pack containing the motif font. */
    static void register(API core, Plugin owner, Iterable<Art> registry) {
        // A TreeMap keeps the resource paths in sorted order.
        Map<String, byte[]> fonts = new TreeMap<>();
        for (Art art : registry) {
            NamespacedKey key = ((Keyed) art).getKey();
            // Inserts painting/ after the namespace separator, so an asset ns:name points at
            // ns:painting/name.
            String asset = PaintingCompat.access().asset(art).replace(":", ":painting/");
            String font = """
                    {"providers":[{"type":"bitmap","file":"%s.png","ascent":8,"height":8,"chars":["%s"]}]}
                    """.formatted(asset, GLYPH);
            // The path is namespace/key.json under the vystormgallery font folder, the same
            // namespace/key form that layout builds from a motif key.
            fonts.put("assets/vystormgallery/font/" + key.getNamespace() + "/" + key.getKey() + ".json",
                    font.getBytes(StandardCharsets.UTF_8));
        }
        try {
            core.ressource().packs().register(owner, MODULE, List.of("vystormgallery"), fonts, 0);
        } catch (LinkageError ignored) {
            // Core without pack support: registration is skipped.
        }
    }

    private MotifScreen(GalleryPlugin plugin, Player player, UUID painting, List<Cycle.Variant> motifs) {
        this.plugin = plugin;
        this.player = player;
        this.painting = painting;
        this.motifs = List.copyOf(motifs);
    }

    static void open(GalleryPlugin plugin, API core, Player player, Painting painting,
            List<Cycle.Variant> motifs) {
        // Chest menu starting at page 0, used by every fallback path.
        Runnable chest = () -> plugin.changeChest(player, painting, motifs, 0);
        try {
            if (!core.ressource().packs().hasRequiredAssets(player,
                    AssetRequirement.of("vystorm_screens", MODULE))) {
                chest.run();
                return;
            }
            var picker = new MotifScreen(plugin, player, painting.getUniqueId(), motifs);
            Screens screens = core.gui().screens().of(plugin.owner);
            ScreenOpenResult result = screens.open(player, ScreenSpec.builder("vystormgallery:change", picker.layout())
                    .mode(ScreenSpec.Mode.PINNED).backdrop(ScreenSpec.Backdrop.DIM)
                    .onInput(picker::input).fallback(p -> chest.run()).build());
            // A screen that opened in any mode other than pinned is closed and replaced by the
            // chest menu.
            if (result.opened() && result.mode() != ScreenSpec.Mode.PINNED) {
                screens.close(player);
                chest.run();
            }
        } catch (LinkageError ignored) {
            // Core without screen support: fall back to the chest menu.
            chest.run();
        }
    }

    private ScreenLayout layout() {
        var widgets = new ArrayList<ScreenWidget>();
        // Ceiling division with a floor of one: 17 motifs give 3 pages, and none gives 1.
        int pages = Math.max(1, Math.ceilDiv(motifs.size(), PAGE_SIZE));
        widgets.add(ScreenWidget.label("title", 0.02, 0.02, 1.40, 0.08,
                plugin.lang().component(player, "menu-title", "count", motifs.size())));
        for (int i = page * PAGE_SIZE; i < Math.min(motifs.size(), (page + 1) * PAGE_SIZE); i++) {
            Cycle.Variant motif = motifs.get(i);
            // The slot within the page picks the grid cell: slot 5 is column 1, row 1, at x 0.38
            // and y 0.44.
            int slot = i % PAGE_SIZE;
            double x = 0.02 + slot % 4 * 0.36;
            double y = 0.13 + slot / 4 * 0.31;
            // The font key mirrors register's path, with ':' turned into '/', so ns:name uses font
            // vystormgallery:ns/name.
            var preview = Component.text(GLYPH).font(Key.key("vystormgallery", motif.key().replace(':', '/')));
            widgets.add(ScreenWidget.button("tile-" + i, x, y, 0.34, 0.21, preview)
                    .withTextHeight(Math.min(0.16, 0.28 * motif.height() / motif.width())));
            // When no Art matches the key, the name falls back to a prettified key.
            Art art = GalleryPlugin.arts().get(NamespacedKey.fromString(motif.key()));
            widgets.add(ScreenWidget.button("name-" + i, x, y + 0.21, 0.34, 0.08,
                    art == null ? Cycle.pretty(motif.key()) : GalleryPlugin.title(art)));
        }
        // Page labels are 1-based: previous shows page, and next shows page + 2.
        if (page > 0) widgets.add(ScreenWidget.button("previous", 0.02, 0.77, 0.35, 0.08,
                plugin.lang().component(player, "menu-previous", "page", page, "pages", pages)));
        if (page + 1 < pages) widgets.add(ScreenWidget.button("next", 1.09, 0.77, 0.35, 0.08,
                plugin.lang().component(player, "menu-next", "page", page + 2, "pages", pages)));
        return new ScreenLayout(1.46, 0.88, widgets);
    }

    private void input(ScreenSession session, ScreenInput input) {
        // Only clicks on a widget are handled; all other input is ignored.
        if (!(input instanceof ScreenInput.Click click) || click.widgetId() == null) return;
        String id = click.widgetId();
        if (id.equals("previous") && page > 0) {
            page--;
            session.setLayout(layout());
        } else if (id.equals("next") && (page + 1) * PAGE_SIZE < motifs.size()) {
            page++;
            session.setLayout(layout());
        } else {
            // Only ids on the current page are matched. Widget ids use the absolute motif index,
            // so tile-9 maps to motifs.get(9).
            for (int i = page * PAGE_SIZE; i < Math.min(motifs.size(), (page + 1) * PAGE_SIZE); i++) {
                if (id.equals("tile-" + i) || id.equals("name-" + i)) {
                    session.close();
                    plugin.choose(player, painting, motifs.get(i).key());
                    return;
                }
            }
        }
    }
}
