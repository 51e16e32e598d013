/*
 * Builds one page of a painting's playlist as a chest inventory whose holder is the menu itself,
 * so click events can find the menu state through the top inventory. build lays the entries out
 * from slot 0 and puts navigation and action buttons in the last row; the menu remembers which key
 * sits in which slot and which button id sits in which slot. Clicks cancels every click and drag
 * while the menu is on top, turns a click into an action pair, and hands it to
 * plugin.playlistClick one tick later if the same inventory is still open.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Art;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/* The playlist as its own paged menu. */

final class PlaylistMenu implements InventoryHolder {

    /** Capacity per page: five rows of entries above the button row. */
    static final int PER_PAGE = 45;
    /**
     * Button positions are offsets within the last row; the absolute slot is bottom plus the
     * offset.
     */
    static final int PREVIOUS = 0;
    static final int BACK = 1;
    static final int ADD = 3;
    static final int CLEAR = 5;
    static final int NEXT = 8;

    private final UUID painting;
    private final int page;
    private final int pages;
    private final int bottom;
    /**
     * Entry keys in slot order: the entry at slot i is keys.get(i), which action relies on.
     */
    private final List<String> keys = new ArrayList<>();
    /**
     * Maps each absolute button slot to the id that action returns for it.
     */
    private final Map<Integer, String> buttons = new HashMap<>();
    private Inventory inventory;

    private PlaylistMenu(UUID painting, int page, int pages, int bottom) {
        this.painting = painting;
        this.page = page;
        this.pages = pages;
        this.bottom = bottom;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    static int pages(int entries) {
        // Ceiling division with at least one page: 0 entries give 1 page, 45 give 1, 46 give 2.
        return Math.max(1, (entries + PER_PAGE - 1) / PER_PAGE);
    }

    static int size(int entriesOnPage) {
        // Rows needed for the entries plus one button row, between two and six rows.
        return Math.clamp((entriesOnPage + 8) / 9 * 9 + 9, 18, 54);
    }

    static Inventory build(PlatformCompatInterface platform, Lang lang, Player viewer, UUID painting,
            List<String> order, String current, Registry<Art> registry, int requestedPage) {
        int pages = pages(order.size());
        // A page past the end is pulled back to the last page, so a stale page number after
        // removals still opens a valid page.
        int page = Math.clamp(requestedPage, 0, pages - 1);
        int start = page * PER_PAGE;
        int end = Math.min(order.size(), start + PER_PAGE);
        int size = size(end - start);
        int bottom = size - 9;

        PlaylistMenu menu = new PlaylistMenu(painting, page, pages, bottom);
        Inventory inventory = platform.createInventory(menu, size, lang.component(viewer,
            "menu-playlist-title", "count", Integer.toString(order.size()), "max", Integer.toString(SlideshowPlaylist.MAX)));
        menu.inventory = inventory;

        for (int index = start; index < end; index++) {
            String entry = order.get(index);
            // A malformed key gives null, and a key missing from the registry also leaves entryArt
            // null; such entries still appear, named by Cycle.pretty.
            NamespacedKey key = NamespacedKey.fromString(entry);
            Art entryArt = key == null ? null : registry.get(key);

            ItemStack item = new ItemStack(Material.PAINTING);
            if (entryArt != null) {
                try {
                    PaintingCompat.access().preview(item, entryArt);
                } catch (RuntimeException | LinkageError ignored) {
                    // The preview is optional: the plain painting item remains.
                }
            }

            // The entry equal to the painting's current motif gets an extra lore line and an
            // enchantment glint.
            boolean live = entry.equals(current);
            Component name = entryArt == null
                ? Component.text(Cycle.pretty(entry))
                : GalleryPlugin.title(entryArt);
            int number = index + 1;
            platform.editMeta(item, meta -> {
                platform.displayName(meta, lang.component(viewer,
                    "menu-playlist-entry", "number", Integer.toString(number), "art", name)
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                List<Component> lore = new ArrayList<>();
                if (live) {
                    lore.add(plain(lang.component(viewer, "menu-playlist-current")));
                }
                lore.add(plain(lang.component(viewer, "menu-playlist-entry-lore")));
                platform.lore(meta, lore);
                if (live) {
                    meta.setEnchantmentGlintOverride(true);
                }
            });

            // Slots fill from 0 in entry order, so the slot index always equals the index into
            // keys.
            inventory.setItem(menu.keys.size(), item);
            menu.keys.add(entry);
        }

        // The arrows show 1-based page numbers: on 0-based page 2, "previous" shows 2 and "next"
        // shows 4.
        if (page > 0) {
            menu.put(bottom + PREVIOUS, "previous",
                arrow(platform, lang, viewer, "menu-previous", page, pages));
        }
        if (page < pages - 1) {
            menu.put(bottom + NEXT, "next",
                arrow(platform, lang, viewer, "menu-next", page + 2, pages));
        }
        menu.put(bottom + BACK, "back", MotifMenu.button(platform, lang, viewer, Material.BOOK,
            "menu-playlist-back", "menu-playlist-back-lore"));

        // If the current motif is already listed, the add button is grey and its lore shows the
        // duplicate text instead of the add hint.
        boolean inList = order.contains(current);
        menu.put(bottom + ADD, "add", MotifMenu.button(platform, lang, viewer,
            inList ? Material.GRAY_DYE : Material.LIME_DYE, "menu-playlist-add",
            inList ? "playlist-duplicate" : "menu-playlist-add-lore"));
        if (!order.isEmpty()) {
            // Clearing the whole playlist asks first instead of acting on the first click.
            menu.put(bottom + CLEAR, "ask-clear", MotifMenu.button(platform, lang, viewer,
                Material.BARRIER, "menu-playlist-clear", "menu-playlist-clear-lore"));
        }

        return inventory;
    }

    private void put(int slot, String id, ItemStack item) {
        inventory.setItem(slot, item);
        buttons.put(slot, id);
    }

    private static Component plain(Component line) {
        return line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static ItemStack arrow(PlatformCompatInterface platform, Lang lang, Player viewer,
            String key, int target, int pages) {
        ItemStack item = new ItemStack(Material.ARROW);
        platform.editMeta(item, meta -> platform.displayName(meta, plain(lang.component(viewer, key,
            "page", Integer.toString(target), "pages", Integer.toString(pages)))));
        return item;
    }

    /** What happens on a click: a button, an action on an entry, or nothing. */
    String[] action(int slot, boolean shiftClick, boolean rightClick) {
        // Buttons are checked first; they sit in the last row, beyond every entry slot.
        String button = buttons.get(slot);
        if (button != null) {
            return new String[] {button, null};
        }
        if (slot >= 0 && slot < keys.size()) {
            // Shift-click removes the entry, right-click gives "last" and any other click gives
            // "first"; the second element is the entry key, or null for buttons.
            return new String[] {shiftClick ? "remove"
                : rightClick ? "last" : "first", keys.get(slot)};
        }
        return null;
    }

    UUID painting() {
        return painting;
    }

    int page() {
        return page;
    }

    int pageCount() {
        return pages;
    }

    static final class Clicks implements Listener {
        private final GalleryPlugin plugin;
        private final CompatInterface compat;

        Clicks(GalleryPlugin plugin, CompatInterface compat) {
            this.plugin = plugin;
            this.compat = compat;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            Inventory top = compat.inventory().top(event.getView());
            if (!(top.getHolder() instanceof PlaylistMenu menu)) {
                return;
            }

            // Every click is cancelled while this menu is on top, including clicks in the player's
            // own inventory, so no item can be moved into or out of the menu.
            event.setCancelled(true);
            // Only clicks inside the menu itself and by players are turned into actions.
            if (event.getClickedInventory() != compat.inventory().top(event.getView())
                    || !(event.getWhoClicked() instanceof Player player)) {
                return;
            }

            String[] action = menu.action(event.getSlot(), event.isShiftClick(), event.isRightClick());
            if (action == null) {
                return;
            }

            // Handle the click next tick, and only if the menu is still open.
            Inventory clicked = event.getClickedInventory();
            // The action runs one tick later and only if the player is online and the same
            // inventory object is still on top, so a menu closed or replaced in between does
            // nothing.
            plugin.tasks().later(1L, () -> {
                if (player.isOnline() && compat.inventory().top(player.getOpenInventory()) == clicked) {
                    plugin.playlistClick(player, menu.painting(), action[0], action[1], menu.page());
                }
            });
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Any drag is cancelled while the menu is on top, whichever slots it covers.
            if (compat.inventory().top(event.getView()).getHolder() instanceof PlaylistMenu) {
                event.setCancelled(true);
            }
        }
    }
}
