/*
 * Creates the painting items in the viewer's language and tells the brush apart from other
 * feathers. The brush carries a byte under the plugin's paintbrush key; isBrush tests for that key
 * before gesture rewrites the brush's top lore line. Canvas and preview items are filled maps
 * bound to a MapView, and only the canvas is tagged with the artwork id. mapId reads the id back
 * from any filled map.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Builds the paintbrush, canvas and preview items and recognises the brush by its PDC flag. */
final class PaintItems {

    private final PlatformCompatInterface platform;
    private final Lang lang;
    private final NamespacedKey brushKey;
    private final NamespacedKey artworkKey;

    /**
     * Both keys are namespaced by the plugin, so another plugin's data under the same plain names
     * is not mistaken for these markers.
     */
    PaintItems(Plugin plugin, PlatformCompatInterface platform, Lang lang) {
        this.platform = platform;
        this.lang = lang;
        this.brushKey = new NamespacedKey(plugin, "paintbrush");
        this.artworkKey = new NamespacedKey(plugin, "artwork");
    }

    ItemStack brush(Player viewer) {
        ItemStack item = new ItemStack(Material.FEATHER);
        platform.editMeta(item, meta -> {
            platform.displayName(meta, plain(lang.component(viewer, "paint.brush-name")));
            List<Component> lore = new ArrayList<>();
            // The lore lines appear in this order, and gesture later overwrites the first of them,
            // the hold line, with the chosen tool.
            for (String key : List.of(
                    "paint.brush-lore-hold",
                    "paint.brush-lore-left",
                    "paint.brush-lore-menu",
                    "paint.brush-lore-scroll")) {
                lore.add(plain(lang.component(viewer, key)));
            }
            platform.lore(meta, lore);
            // The stored value is never read back; isBrush only tests that a BYTE entry exists
            // under brushKey.
            meta.getPersistentDataContainer().set(brushKey, PersistentDataType.BYTE, (byte) 1);
        });
        return item;
    }

    /** Puts the tool's name and description as the first lore line of the brush. */
    void gesture(Player viewer, ItemStack brush, PaintTool tool) {
        if (!isBrush(brush)) return;
        Component line = plain(lang.component(viewer, tool.key())
                .append(Component.text(" · "))
                .append(lang.component(viewer, tool.key() + "-desc")));
        platform.editMeta(brush, meta -> {
            List<Component> old = platform.lore(meta);
            // A fresh ArrayList is edited so the list returned by platform.lore is not changed in
            // place, and null lore counts as empty. An empty list gets add because set(0) would
            // throw.
            List<Component> lore = old == null ? new ArrayList<>() : new ArrayList<>(old);
            if (lore.isEmpty()) lore.add(line);
            else lore.set(0, line);
            platform.lore(meta, lore);
        });
    }

    /**
     * The cheap checks run first, so getItemMeta is reached only for a feather that has meta.
     */
    boolean isBrush(ItemStack item) {
        return item != null
                && item.getType() == Material.FEATHER
                && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(brushKey, PersistentDataType.BYTE);
    }

    /** A filled map showing the artwork, tagged with the artwork id. */
    ItemStack canvas(Player viewer, Artwork artwork, MapView mapView) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        platform.editMeta(item, meta -> {
            if (meta instanceof MapMeta mapMeta) mapMeta.setMapView(mapView);
            platform.displayName(meta, plain(lang.component(viewer, "paint.canvas-name",
                    "name", artwork.name)));
            platform.lore(meta, List.of(
                    plain(lang.component(viewer, "paint.canvas-lore", "artist", artwork.artistName)),
                    plain(lang.component(viewer, "paint.canvas-lore-hang"))));
            // The artwork id is stored as its string form under artworkKey, and that tag is what
            // sets a canvas apart from a preview.
            meta.getPersistentDataContainer().set(artworkKey, PersistentDataType.STRING, artwork.id.toString());
        });
        return item;
    }

    /** A filled map showing the given view, without an artwork tag. */
    ItemStack preview(Player viewer, MapView mapView) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        platform.editMeta(item, meta -> {
            if (meta instanceof MapMeta mapMeta) mapMeta.setMapView(mapView);
            platform.displayName(meta, plain(lang.component(viewer, "paint.preview-name")));
            platform.lore(meta, List.of(plain(lang.component(viewer, "paint.preview-lore"))));
        });
        return item;
    }

    /** The map id a filled map holds, or -1. */
    static int mapId(ItemStack item) {
        // Returns -1 for null, for any item that is not a filled map, for a map without meta, and
        // for map meta with no id assigned.
        if (item == null || item.getType() != Material.FILLED_MAP || !item.hasItemMeta()) return -1;
        if (!(item.getItemMeta() instanceof MapMeta mapMeta)) return -1;
        return mapMeta.hasMapId() ? mapMeta.getMapId() : -1;
    }

    static Component plain(Component text) {
        // Sets italic only on the root and only when it is absent, so text the language file
        // italicises keeps it; item names and lore otherwise render italic by default.
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
