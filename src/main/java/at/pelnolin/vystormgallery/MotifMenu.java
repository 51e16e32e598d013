/*
 * Builds one page of a chest menu that lists painting variants as items, adds paging arrows and
 * extra control buttons, and makes a MotifMenu the inventory holder that records what each slot
 * meant. Motif items fill slots from 0, so a slot number is also an index into the menu's key
 * list, while control slots are kept in a map. The nested Clicks listener spots these menus by
 * their holder, cancels every click and drag in them, and one tick later dispatches the slot to a
 * control, a page turn, a favourite toggle or a choice. Page turns wait another tick and rebuild
 * the menu only while the painting entity still exists.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Art;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * One page of a motif-selection menu together with the bookkeeping needed to act on its clicks.
 *
 * <p>Since motifs are numbered across pages, a slot does not correspond to one index, so the menu
 * keeps the keys of the motifs it shows and the ids of its controls by slot.</p>
 */
final class MotifMenu implements InventoryHolder {
    /** Slots of the paging buttons on a paged menu, which has a fixed, full-size layout. */
    private static final int PREVIOUS = 45, NEXT = 53;

    /**
     * The painting entity's id, looked up again on every page turn.
     */
    private final UUID         painting;
    /**
     * Stored so act can recompute the page count with the same Cycle.pages call that build used.
     */
    private final int          motifCount, page, controlCount;
    /**
     * The index of each key equals its slot; a variant skipped in addItem takes no slot, so later
     * motifs move up.
     */
    private final List<String> keys     = new ArrayList<>();
    /**
     * Slot to control id, checked before anything else in act.
     */
    private final Map<Integer, String> controls = new HashMap<>();
    /**
     * Set right after creation, because createInventory needs the holder first.
     */
    private Inventory inventory;
    /** Marks this menu as the change picker, where a shift-click chooses instead of toggling a favourite. */
    boolean changePicker;

    /** A menu button that is not itself a motif. */
    record Control(String id, ItemStack item) { }

    /**
     * Private so that only build creates menus, fills their slot records and sets the inventory.
     */
    private MotifMenu(UUID painting, int motifCount, int page, int controlCount) {
        this.painting     = painting;
        this.motifCount   = motifCount;
        this.page         = page;
        this.controlCount = controlCount;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Builds one page of the menu.
     *
     * <p>With {@code page < 0} the page is chosen on the way in: the one holding {@code current},
     * so the menu opens on the saved motif, however far along the order it sits.</p>
     *
     * @return the inventory, whose holder is the {@code MotifMenu} that {@link Clicks} acts on
     */
    static Inventory build(PlatformCompatInterface compat, Lang lang,
                           Player viewer, UUID painting, List<Cycle.Variant> motifs, String current,
                           Registry<Art> registry, List<Control> controls, int page,
                           Set<String> favourites, boolean favouriteList,
                           MotifAlbum album) {
        int pages     = Cycle.pages(motifs.size(), controls.size());
        int perPage   = Cycle.perPage(motifs.size(), controls.size());

        if (page < 0) {
            int found = 0;
            for (int index = 0; index < motifs.size(); index++)
                if (motifs.get(index).key().equals(current)) found = index;
            page = Cycle.pageOf(found, motifs.size(), controls.size());
        }
        // Keeps a page request in 0 to pages - 1, e.g. a request for page 5 with 3 pages opens
        // page 2.
        page = Math.clamp(page, 0, pages - 1);

        MotifMenu holder   = new MotifMenu(painting, motifs.size(), page, controls.size());
        int       from     = page * perPage;
        // The page's slice of motifs, cut at the list end, e.g. perPage 45 on page 1 gives indices
        // 45 up to 90 or the list size.
        int       to       = Math.min(motifs.size(), from + perPage);
        // A paged menu always uses the full 54-slot chest so the fixed PREVIOUS and NEXT slots
        // exist.
        int       size     = pages > 1 ? 54 : Cycle.singleSize(to - from, controls.size());

        String       count     = Integer.toString(motifs.size());
        Inventory inventory = compat.createInventory(holder, size,
                pages > 1
                        ? lang.component(viewer, "menu-title-page", "count", count,
                                "page", Integer.toString(page + 1),
                                "pages", Integer.toString(pages))
                        : lang.component(viewer, "menu-title", "count", count));
        holder.inventory = inventory;

        // Items must be added in order, since addItem puts each one in the slot equal to the
        // number of keys added so far.
        for (int i = from; i < to; i++)
            addItem(compat, lang, viewer, inventory, holder, motifs.get(i), current, registry, favourites, favouriteList, album);

        if (page > 0)
            inventory.setItem(PREVIOUS, arrow(compat, lang, viewer, "menu-previous", page, pages));
        if (page < pages - 1)
            inventory.setItem(NEXT, arrow(compat, lang, viewer, "menu-next", page + 2, pages));

        for (int i = 0; i < controls.size(); i++) {
            int slot = Cycle.controlSlot(i, controls.size(), size, pages > 1);
            inventory.setItem(slot, controls.get(i).item());
            // Recording the slot lets act tell a control apart from a motif or an arrow.
            holder.controls.put(slot, controls.get(i).id());
        }
        return inventory;
    }

    private static void addItem(PlatformCompatInterface compat, Lang lang,
                                Player viewer,
                                Inventory inventory, MotifMenu menu, Cycle.Variant variant,
                                String current, Registry<Art> registry, Set<String> favourites, boolean favouriteList,
                                MotifAlbum album) {
        Art art = registry.get(NamespacedKey.fromString(variant.key()));
        // A key unknown to the registry gets no item and no slot.
        if (art == null) return;

        ItemStack item = new ItemStack(Material.PAINTING);
        try {
            PaintingCompat.access()
                          .preview(item, art);
        } catch (RuntimeException | LinkageError ignored) {
            // The item still works; only its picture is missing.
        }

        // The saved motif gets the "menu-current" lore and an enchantment glint instead of the
        // plain size line.
        boolean isCurrent = variant.key().equals(current);
        boolean starred = favourites.contains(variant.key());
        compat.editMeta(item, meta -> {
            compat.displayName(meta, lang.component(viewer, starred ? "menu-name-favourite" : "menu-name", "art", GalleryPlugin.title(art)).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            List<Component> lore     = new ArrayList<>();
            lore.add(lang.component(viewer, isCurrent ? "menu-current" : "menu-size", "size", variant.width() + "\u00d7" + variant.height()).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            // A null album simply shows no collected mark.
            if (album != null && album.has(variant.key()))
                lore.add(Component.text("\u2713 ").append(lang.component(viewer, "album.title")));
            // The add or remove hint appears only on favourite lists, chosen by whether the motif
            // is already starred.
            if (favouriteList)
                lore.add(lang.component(viewer, starred ? "menu-favourite-remove" : "menu-favourite-add").decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            compat.lore(meta, lore);

            if (isCurrent)
                meta.setEnchantmentGlintOverride(true);
        });

        // Taking the slot before adding the key keeps the slot equal to the key's index.
        inventory.setItem(menu.keys.size(), item);
        menu.keys.add(variant.key());
    }

    /** A menu button that is not tied to any motif. */
    static ItemStack button(PlatformCompatInterface compat, Lang lang,
                            Player viewer, Material material, String name, String lore,
                            Object... placeholders) {
        // The same placeholders are applied to both the name and the lore key.
        ItemStack item = new ItemStack(material);
        compat.editMeta(item, meta -> {
            compat.displayName(meta, lang.component(viewer, name, placeholders).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            compat.lore(meta, List.of(lang.component(viewer, lore, placeholders).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
        });
        return item;
    }

    private static ItemStack arrow(PlatformCompatInterface compat, Lang lang,
                                   Player viewer, String key, int target, int pages) {
        ItemStack item = new ItemStack(Material.ARROW);
        compat.editMeta(item, meta -> compat.displayName(meta, lang.component(viewer, key,
                "page", Integer.toString(target), "pages", Integer.toString(pages)).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
        return item;
    }

    /**
     * Acts on clicks in the gallery's menus.
     *
     * <p>A slot can only be interpreted against the {@linkplain MotifMenu menu} it was clicked in,
     * which keeps what every slot meant.</p>
     */
    static final class Clicks implements Listener {
        private final GalleryPlugin   plugin;
        private final CompatInterface compat;

        Clicks(GalleryPlugin plugin, CompatInterface compat) {
            this.plugin = plugin;
            this.compat = compat;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Menus are recognised by their holder; all other inventories pass through untouched.
            if (!(compat.inventory().top(event.getView()).getHolder() instanceof MotifMenu menu)) return;

            // Cancelling before the next check also blocks clicks in the player's own inventory,
            // such as shift-clicks that would move items into the menu.
            event.setCancelled(true);
            if (event.getClickedInventory() != compat.inventory().top(event.getView())
                    || !(event.getWhoClicked() instanceof Player viewer)) return;

            // Acts a tick later, and only if the same menu is still open then.
            int slot = event.getSlot();
            // Click details are captured now, since the event must not be read a tick later.
            boolean shift = event.isShiftClick();
            boolean right = event.isRightClick();
            Inventory opened = event.getClickedInventory();
            plugin.tasks().later(1L, () -> {
                // The identity check drops the action if the player closed or replaced this menu
                // in the meantime.
                if (viewer.isOnline() && compat.inventory().top(viewer.getOpenInventory()) == opened)
                    act(viewer, menu, slot, shift, right);
            });
        }

        private void act(Player viewer, MotifMenu menu, int slot, boolean shift, boolean right) {
            int pages = Cycle.pages(menu.motifCount, menu.controlCount);
            String control = menu.controls.get(slot);
            if (control != null) {
                // A control claims its slot before the paging and motif checks below.
                plugin.control(viewer, menu.painting, control, right, menu.page);
            } else if (pages > 1 && slot == PREVIOUS && menu.page > 0) {
                turn(viewer, menu, menu.page - 1);
            } else if (pages > 1 && slot == NEXT && menu.page < pages - 1) {
                turn(viewer, menu, menu.page + 1);
            } else if (slot >= 0 && slot < menu.keys.size() && shift && !menu.changePicker && plugin.favouritesEnabled()) {
                plugin.toggleFavourite(viewer, menu.keys.get(slot));
                // Reopening the same page redraws the star on the toggled motif.
                turn(viewer, menu, menu.page);
            } else if (slot >= 0 && slot < menu.keys.size()) {
                plugin.choose(viewer, menu.painting, menu.keys.get(slot));
            }
        }

        private void turn(Player viewer, MotifMenu menu, int page) {
            plugin.tasks().later(1L, () -> {
                Entity entity = compat.platform()
                                      .getEntity(viewer.getWorld(), menu.painting);
                // The painting is found by id in the viewer's current world; if it is gone or
                // invalid the menu is closed instead of rebuilt.
                if (entity instanceof Painting painting && painting.isValid()) {
                    if (menu.changePicker)
                        plugin.changeChest(viewer, painting, plugin.fittingMotifs(viewer, painting), page);
                    else
                        plugin.openMenu(viewer, painting, page);
                } else {
                    viewer.closeInventory();
                }
            });
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled for the whole view whenever a MotifMenu is on top.
            if (compat.inventory().top(event.getView()).getHolder() instanceof MotifMenu) event.setCancelled(true);
        }
    }
}
