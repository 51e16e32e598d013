/*
 * Runs the exhibitions feature for players: it parses the text command, offers tab suggestions,
 * and builds 54-slot chest menus for browsing, choosing and opening exhibitions kept in
 * ExhibitionStore. The command words and the menu buttons lead to the same store calls, and every
 * store Result is shown to the player through result. Each menu belongs to a Holder, which maps
 * slots either to click callbacks or to painting references. The click handler cancels every click
 * and runs the matching action one tick later, and only if the same menu is still open. Text
 * prompts and confirm dialogs close the menu first and check allowed again before they act. list
 * and open try plugin.openExhibitionPanel first and fall back to the chest menus only when it
 * returns false.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class Exhibitions implements Listener {
    /**
     * One BrowserFilter instance serves every player; matches and label both take the player, so
     * what a player sees depends on that call.
     */
    private final GalleryPlugin plugin; private final API core; private final ExhibitionStore data; final BrowserFilter filter = new BrowserFilter();

    Exhibitions(GalleryPlugin plugin, API core, ExhibitionStore data) { this.plugin = plugin; this.core = core; this.data = data; }

    /**
     * The gate checked when a command or menu is entered, and checked again inside deferred prompt
     * and confirm callbacks, because the player may have gone offline or lost permission in
     * between.
     */
    private boolean allowed(Player p) { return GalleryPlugin.enabled(plugin, Feature.EXHIBITIONS) && p.isOnline() && p.hasPermission("vystormgallery.use"); }
    /**
     * Turns the enum constant into a language key, so MISSING becomes
     * "exhibitions.result-missing". The per-owner and per-exhibition limits are always passed as
     * placeholders, whether or not the message uses them.
     */
    private void result(Player p, ExhibitionStore.Result r) { plugin.lang().send(p, "exhibitions.result-" + r.name().toLowerCase(Locale.ROOT), "exhibitions", Integer.toString(data.maxPerOwner()), "paintings", Integer.toString(data.maxPaintings())); }
    /**
     * The inventory is closed before the dialog opens. The callback is wrapped so submitted text
     * is dropped if allowed fails by then, cancelling does nothing, and allowed is also passed to
     * the dialog as its validity check.
     */
    private void prompt(Player p, String key, String value, Consumer<String> callback) { p.closeInventory(); core.dialogs().prompt(plugin.owner, p, plugin.lang().ref("exhibitions.title"), plugin.lang().ref("exhibitions." + key), value, text -> { if (allowed(p)) callback.accept(text); }, () -> {}, this::allowed); }

    /**
     * The list order is the order suggestions appear in. suggest also uses this list to decide
     * which actions take an exhibition name as their next word.
     */
    static final List<String> ACTIONS = List.of("create", "open", "add", "title", "description", "publish", "hide", "delete", "tour", "caption", "move", "unpublish", "stop-tour", "resume", "next", "skip", "quiet");

    static List<String> suggestActions(String prefix) {
        String typed = prefix == null ? "" : prefix;
        // Any trailing whitespace means the word is already finished, so nothing is suggested. For
        // example, "op" gives [open] while "op " gives an empty list; null or "" gives every
        // action.
        if (typed.stripTrailing().length() != typed.length() && !typed.isEmpty()) return List.of();
        String lower = typed.toLowerCase(Locale.ROOT);
        return ACTIONS.stream().filter(action -> action.startsWith(lower)).toList();
    }

    List<String> suggest(Player p, String[] words) {
        // Only words[1] and words[2] are read here. With one or two words the action itself is
        // being completed, and a lone word completes from an empty prefix.
        if (words.length <= 2) return suggestActions(words.length == 2 ? words[1] : "");
        String action = words[1].toLowerCase(Locale.ROOT);
        // Moderators unpublishing get the ids of all published exhibitions. Unlike the name branch
        // below, this prefix match against the UUID string is case-sensitive.
        if (words.length == 3 && action.equals("unpublish") && p.hasPermission(PaintFeature.MODERATE)) return data.all().stream().filter(ExhibitionStore.Exhibition::published).map(e -> e.id().toString()).filter(id -> id.startsWith(words[2])).toList();
        if (words.length == 3 && ACTIONS.contains(action) && !action.equals("create") && !action.equals("stop-tour")) {
            String prefix = words[2].toLowerCase(Locale.ROOT);
            // open and tour offer every exhibition visible to the player; the other actions offer
            // only the player's own. distinct() collapses equal names that belong to different
            // owners.
            return data.visible(p.getUniqueId()).stream().filter(e -> action.equals("open") || action.equals("tour") || e.owner().equals(p.getUniqueId())).map(ExhibitionStore.Exhibition::name).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix)).distinct().toList();
        }
        return List.of();
    }

    void command(Player p, String input) {
        if (!allowed(p)) return;
        if (input == null || input.isBlank()) { list(p, 0); return; }
        // The split limit of 3 keeps spaces in the last part, so "title Show A nice view" gives
        // ["title", "Show", "A nice view"]. An exhibition name therefore can never be addressed if
        // it contains a space.
        String[] args = input.strip().split("\\s+", 3); switch (args[0].toLowerCase(Locale.ROOT)) {
            // The tour controls need no exhibition name, so they are handled before the check that
            // requires at least two words.
            case "resume" -> { plugin.tours().resume(p); return; }
            case "next", "skip" -> { plugin.tours().next(p, args[0].equalsIgnoreCase("skip")); return; }
            case "quiet" -> { plugin.tours().quiet(p); return; }
        }
        if (args[0].equalsIgnoreCase("stop-tour")) { if (!plugin.tours().stop(p)) plugin.lang().send(p, "exhibitions.tour-none"); return; }
        // create needs exactly two words. A name made of several words yields three parts and
        // falls through to the owned-exhibition lookup below.
        if (args[0].equalsIgnoreCase("create") && args.length == 2) { result(p, data.create(p.getUniqueId(), args[1])); list(p, 0); return; }
        if (args.length < 2) { plugin.lang().send(p, "exhibitions.usage"); return; }
        boolean tour = args[0].equalsIgnoreCase("tour");
        // A match is a case-insensitive name or the exact id string. No match gives MISSING, one
        // match is visited directly, and several matches open the chooser at page 0, because names
        // are not unique across owners.
        if (tour || args[0].equalsIgnoreCase("open")) { List<ExhibitionStore.Exhibition> matches = data.visible(p.getUniqueId()).stream().filter(candidate -> candidate.name().equalsIgnoreCase(args[1]) || candidate.id().toString().equals(args[1])).toList(); if (matches.isEmpty()) result(p, ExhibitionStore.Result.MISSING); else if (matches.size() == 1) visit(p, matches.getFirst().id(), tour); else choose(p, args[1], tour, 0); return; }
        // This path requires the moderator permission and a reason that passes
        // ExhibitionStore.text with a limit of 160. A malformed id makes UUID.fromString throw,
        // which is reported as INVALID. The exhibition's own owner is passed to publish as the
        // actor, and the reason is logged only when the store answers SAVED.
        if (args[0].equalsIgnoreCase("unpublish")) { if (!p.hasPermission(PaintFeature.MODERATE)) { result(p, ExhibitionStore.Result.DENIED); return; } if (args.length != 3 || !ExhibitionStore.text(args[2], 160, false)) { result(p, ExhibitionStore.Result.INVALID); return; } try { ExhibitionStore.Exhibition show = data.get(UUID.fromString(args[1])); if (show == null) { result(p, ExhibitionStore.Result.MISSING); return; } ExhibitionStore.Result outcome = data.publish(show.owner(), show.id(), false); if (outcome == ExhibitionStore.Result.SAVED) plugin.owner.getLogger().info(p.getName() + " unpublished exhibition " + show.id() + ": " + args[2]); result(p, outcome); } catch (IllegalArgumentException invalid) { result(p, ExhibitionStore.Result.INVALID); } return; }
        // Every action below works only on the caller's own exhibition, found by name through
        // data.own.
        ExhibitionStore.Exhibition e = data.own(p.getUniqueId(), args[1]); if (e == null) { result(p, ExhibitionStore.Result.MISSING); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> add(p, e.id());
            case "title", "description" -> { if (args.length != 3) plugin.lang().send(p, "exhibitions.usage"); else result(p, data.describe(p.getUniqueId(), e.id(), args[2], args[0].equalsIgnoreCase("title"))); }
            case "publish" -> result(p, data.publish(p.getUniqueId(), e.id(), true));
            case "hide" -> result(p, data.publish(p.getUniqueId(), e.id(), false));
            case "delete" -> delete(p, e.id());
            case "caption" -> caption(p, e, args.length == 3 ? args[2] : "");
            // The third part must hold exactly two whitespace-separated integers; "move Show 3 1"
            // calls move with 3 and 1. A wrong count is thrown as NumberFormatException so it
            // shares the INVALID reply with input that does not parse.
            case "move" -> { String[] positions = args.length == 3 ? args[2].split("\\s+") : new String[0]; try { if (positions.length != 2) throw new NumberFormatException(); result(p, data.move(p.getUniqueId(), e.id(), Integer.parseInt(positions[0]), Integer.parseInt(positions[1]))); } catch (NumberFormatException invalid) { result(p, ExhibitionStore.Result.INVALID); } }
            default -> plugin.lang().send(p, "exhibitions.usage");
        }
    }

    private void visit(Player p, UUID id, boolean tour) { if (tour) plugin.tours().start(p, id); else open(p, id, 0); }
    private void choose(Player p, String name, boolean tour, int page) {
        List<ExhibitionStore.Exhibition> entries = data.visible(p.getUniqueId()).stream().filter(e -> e.name().equalsIgnoreCase(name)).toList();
        // There are 45 entries per page, and the page is clamped to the last page that exists:
        // with 100 entries the last index is 99/45 = 2, so a request for page 5 shows page 2. An
        // empty list stays on page 0.
        int pageIndex = Math.clamp(page, 0, Math.max(0, (entries.size() - 1) / 45));
        Holder h = holder(p, Component.text(name));
        // Each entry lands in slot i % 45, within the top five rows. A click visits it or starts a
        // tour, depending on how the chooser was reached.
        for (int i = pageIndex * 45; i < Math.min(entries.size(), (pageIndex + 1) * 45); i++) { ExhibitionStore.Exhibition e = entries.get(i); h.set(i % 45, item(Material.PAINTING, Component.text(e.title() + " — " + plugin.rankingName(e.owner()))), who -> visit(who, e.id(), tour)); }
        // The bottom row holds the paging arrows: slot 45 goes back and slot 53 goes forward, and
        // each appears only if that page exists.
        if (pageIndex > 0) h.set(45, item(p, Material.ARROW, "previous"), who -> choose(who, name, tour, pageIndex - 1)); if ((pageIndex + 1) * 45 < entries.size()) h.set(53, item(p, Material.ARROW, "next"), who -> choose(who, name, tour, pageIndex + 1)); p.openInventory(h.inventory);
    }

    /**
     * A panel opened by the plugin takes priority; the chest menu is used only when
     * openExhibitionPanel returns false.
     */
    void list(Player p, int page) { if (!allowed(p)) return; if (plugin.openExhibitionPanel(p, null, page)) return; listChest(p, page); }

    List<ExhibitionStore.Exhibition> filtered(Player p) {
        // An exhibition is kept if the player's filter matches either its name or its title.
        return data.visible(p.getUniqueId()).stream().filter(e -> filter.matches(p, e.name()) || filter.matches(p, e.title())).toList();
    }

    /**
     * Once the filter changes, the plugin's exhibition browser is reset and the list reopens at
     * page 0, since the old page may no longer exist.
     */
    void filter(Player p) { filter.change(plugin, core, p, this::allowed, () -> { plugin.resetExhibitionBrowser(p); list(p, 0); }); }
    void listChest(Player p, int page) {
        if (!allowed(p)) return;
        List<ExhibitionStore.Exhibition> entries = filtered(p);
        int pageIndex = Math.clamp(page, 0, Math.max(0, (entries.size() - 1) / 45));
        Holder h = holder(p, plugin.lang().component(p, "exhibitions.title"));
        for (int i = pageIndex * 45; i < Math.min(entries.size(), (pageIndex + 1) * 45); i++) {
            // The lore lines are, in order: the painting and vote counts, the description, and the
            // public or private state. A click opens the exhibition at its first page.
            ExhibitionStore.Exhibition e = entries.get(i); h.set(i % 45, item(Material.PAINTING, Component.text(e.title()), plugin.lang().component(p, "exhibitions.summary", "count", e.paintings().size(), "votes", e.votes().size()), Component.text(e.description()), plugin.lang().component(p, e.published() ? "exhibitions.public" : "exhibitions.private")), who -> open(who, e.id(), 0));
        }
        // Bottom-row layout for the list: 45 previous, 47 filter, 49 create, 50 end tour (only
        // while touring), 53 next.
        h.set(47, item(Material.SPYGLASS, plugin.lang().component(p, filter.label(p))), this::filter);
        if (plugin.tours().touring(p)) h.set(50, item(p, Material.COMPASS, "end-tour"), who -> { plugin.tours().stop(who); list(who, pageIndex); });
        // A name taken from the prompt goes straight to data.create, and the list is then reopened
        // at page 0.
        h.set(49, item(p, Material.WRITABLE_BOOK, "create"), who -> prompt(who, "name-prompt", "", name -> { result(who, data.create(who.getUniqueId(), name)); list(who, 0); }));
        if (pageIndex > 0) h.set(45, item(p, Material.ARROW, "previous"), who -> list(who, pageIndex - 1)); if ((pageIndex + 1) * 45 < entries.size()) h.set(53, item(p, Material.ARROW, "next"), who -> list(who, pageIndex + 1)); p.openInventory(h.inventory);
    }

    void open(Player p, UUID id, int page) { if (!allowed(p)) return; if (plugin.openExhibitionPanel(p, id, page)) return; openChest(p, id, page); }

    void openChest(Player p, UUID id, int page) {
        // A missing exhibition and one the player may not see give the same DENIED reply, and any
        // open menu is closed.
        if (!allowed(p)) return; ExhibitionStore.Exhibition e = data.get(id); if (e == null || !e.visible(p.getUniqueId())) { result(p, ExhibitionStore.Result.DENIED); p.closeInventory(); return; }
        int pageIndex = Math.clamp(page, 0, Math.max(0, (e.paintings().size() - 1) / 45));
        // The exhibition id and page are stored on the holder so that act can resolve clicks on
        // painting slots later.
        Holder h = holder(p, Component.text(e.title())); h.exhibition = id; h.page = pageIndex;
        for (int i = pageIndex * 45; i < Math.min(e.paintings().size(), (pageIndex + 1) * 45); i++) {
            // The live entity is fetched only when its world exists and chunk (x >> 4, z >> 4) is
            // loaded; otherwise the stored motif is used. A motif beginning with "gallery:" marks
            // a frame-held artwork added by addPainting. The display name comes from stopTitle,
            // which may return a Component or a String; otherwise a framed stop shows the unloaded
            // text and a vanilla one shows its prettified motif.
            ExhibitionStore.PaintingRef ref = e.paintings().get(i); String motif = ref.motif(); World world = Bukkit.getWorld(ref.world()); Painting painting = null; Entity entity = null; if (world != null && world.isChunkLoaded(ref.x() >> 4, ref.z() >> 4)) { entity = core.compat().platform().getEntity(world, ref.entity()); if (entity instanceof Painting found && found.isValid()) painting = found; } if (painting != null) motif = ((Keyed) painting.getArt()).getKey().toString(); boolean framed = motif.startsWith("gallery:"); Object label = plugin.stopTitle(entity, ref, p); Component display = label instanceof Component c ? c : label instanceof String name ? Component.text(name) : framed ? plugin.lang().component(p, "exhibitions.unloaded") : Component.text(Cycle.pretty(motif));
            // Painting icons are written straight into the inventory and the paintings map, not
            // through Holder.set, so they carry no callback and act handles them first. Only
            // vanilla motifs whose key resolves to an Art get a preview.
            ItemStack icon = item(framed ? Material.FILLED_MAP : Material.PAINTING, display, plugin.lang().component(p, label == null ? "exhibitions.unloaded" : "exhibitions.loaded"), Component.text((world == null ? ref.world().toString() : world.getName()) + " " + ref.x() + ", " + ref.y() + ", " + ref.z()), plugin.lang().component(p, e.owner().equals(p.getUniqueId()) ? "exhibitions.remove-hint" : "exhibitions.view-hint")); NamespacedKey key = framed ? null : NamespacedKey.fromString(motif); Art art = key == null ? null : GalleryPlugin.arts().get(key); if (art != null) PaintingCompat.access().preview(icon, art); h.inventory.setItem(i % 45, icon); h.paintings.put(i % 45, ref);
        }
        h.set(48, item(p, Material.BOOK, "back"), who -> list(who, 0));
        // Owner buttons: 46 add the painting being looked at, 47 rename, 49 describe, 50 publish
        // or hide, 51 delete. The publish toggle reads the exhibition again when clicked, because
        // the captured e may be out of date by then.
        if (e.owner().equals(p.getUniqueId())) { h.set(46, item(p, Material.PAINTING, "add"), who -> { add(who, id); open(who, id, pageIndex); }); h.set(47, item(p, Material.NAME_TAG, "rename"), who -> prompt(who, "title-prompt", e.title(), text -> { result(who, data.describe(who.getUniqueId(), id, text, true)); open(who, id, pageIndex); })); h.set(49, item(p, Material.WRITABLE_BOOK, "describe"), who -> prompt(who, "description-prompt", e.description(), text -> { result(who, data.describe(who.getUniqueId(), id, text, false)); open(who, id, pageIndex); })); h.set(50, item(p, Material.ENDER_EYE, e.published() ? "hide" : "publish"), who -> { ExhibitionStore.Exhibition current = data.get(id); if (current != null) result(who, data.publish(who.getUniqueId(), id, !current.published())); open(who, id, pageIndex); }); h.set(51, item(p, Material.BARRIER, "delete"), who -> delete(who, id)); }
        else h.set(52, item(p, e.votes().contains(p.getUniqueId()) ? Material.REDSTONE : Material.EMERALD, "vote"), who -> { result(who, data.vote(who.getUniqueId(), id)); open(who, id, pageIndex); });
        // The tour button goes in slot 52 for owners, because their slot 50 holds publish, and in
        // slot 50 for visitors, whose slot 52 holds vote. A new tour is offered only when tours
        // are enabled, the exhibition has at least two paintings, and it is published or owned by
        // the viewer.
        if (plugin.tours().touring(p)) h.set(e.owner().equals(p.getUniqueId()) ? 52 : 50, item(p, Material.COMPASS, "end-tour"), who -> { plugin.tours().stop(who); open(who, id, pageIndex); });
        else if (plugin.tours().enabled() && e.paintings().size() >= 2 && (e.published() || e.owner().equals(p.getUniqueId()))) h.set(e.owner().equals(p.getUniqueId()) ? 52 : 50, item(p, Material.COMPASS, "tour"), who -> plugin.tours().start(who, id));
        if (pageIndex > 0) h.set(45, item(p, Material.ARROW, "previous"), who -> open(who, id, pageIndex - 1)); if ((pageIndex + 1) * 45 < e.paintings().size()) h.set(53, item(p, Material.ARROW, "next"), who -> open(who, id, pageIndex + 1)); p.openInventory(h.inventory);
    }

    /**
     * The target must be a painting or item frame within range 6 that is already part of this
     * exhibition; matching is done by entity UUID.
     */
    private void caption(Player p, ExhibitionStore.Exhibition e, String text) { Entity target = core.compat().gameplay().getTargetEntity(p, 6); if (!(target instanceof Painting) && !(target instanceof ItemFrame)) { plugin.lang().send(p, "look-at-painting"); return; } if (e.paintings().stream().noneMatch(r -> r.entity().equals(target.getUniqueId()))) { plugin.lang().send(p, "exhibitions.caption-not-in"); return; } saveCaption(p, e.id(), target.getUniqueId(), text); }
    /**
     * The prompt is prefilled with the existing caption, or with "" if there is none, and the
     * exhibition reopens on the same page after saving.
     */
    void editCaption(Player p, UUID id, UUID stop, int page) { String current = plugin.tours().caption(id, stop); prompt(p, "edit-caption", current == null ? "" : current, text -> { saveCaption(p, id, stop, text); open(p, id, page); }); }
    /**
     * Ownership and membership are checked again at save time, because the prompt answer arrives
     * later. Blank or null text clears the caption and a different message is sent; the tour
     * store's false return becomes INVALID.
     */
    private void saveCaption(Player p, UUID id, UUID stop, String text) { ExhibitionStore.Exhibition show = data.get(id); if (show == null || !show.owner().equals(p.getUniqueId()) || show.paintings().stream().noneMatch(r -> r.entity().equals(stop))) { result(p, ExhibitionStore.Result.DENIED); return; } if (!plugin.tours().caption(id, stop, text)) { result(p, ExhibitionStore.Result.INVALID); return; } plugin.lang().send(p, text == null || text.isBlank() ? "exhibitions.caption-cleared" : "exhibitions.caption-set"); }

    private void add(Player p, UUID id) { result(p, addPainting(p, id)); }

    ExhibitionStore.Result addPainting(Player p, UUID id) {
        if (!allowed(p)) return ExhibitionStore.Result.DENIED; ExhibitionStore.Exhibition e = data.get(id); if (e == null || !e.owner().equals(p.getUniqueId())) return ExhibitionStore.Result.DENIED;
        // A painting the player is looking at takes priority. Otherwise an item frame holding
        // artwork that is public under the paint module's approval setting is added with motif
        // "gallery:" plus the artwork id. A frame without such artwork gives DENIED, and no target
        // at all gives TARGET.
        Painting painting = plugin.lookedAt(p); if (painting == null) { if (core.compat().gameplay().getTargetEntity(p, 6) instanceof ItemFrame frame && plugin.paint() != null) { Artwork a = plugin.paint().artwork(frame); if (a != null && a.publicFor(plugin.paint().approval())) { Location l = frame.getLocation(); return data.painting(p.getUniqueId(), id, new ExhibitionStore.PaintingRef(frame.getUniqueId(), frame.getWorld().getUID(), l.getBlockX(), l.getBlockY(), l.getBlockZ(), "gallery:" + a.id), true); } return ExhibitionStore.Result.DENIED; } return ExhibitionStore.Result.TARGET; }
        // Vanilla paintings must also pass the lock's edit check and the plugin's interaction
        // check. The motif stored is the art's namespaced key as text.
        if (!plugin.lock().canEdit(p, painting) || !plugin.mayInteract(p, painting)) return ExhibitionStore.Result.DENIED; Location l = painting.getLocation(); return data.painting(p.getUniqueId(), id, new ExhibitionStore.PaintingRef(painting.getUniqueId(), painting.getWorld().getUID(), l.getBlockX(), l.getBlockY(), l.getBlockZ(), ((Keyed) painting.getArt()).getKey().toString()), true);
    }

    private void delete(Player p, UUID id) {
        // Deletion happens only on confirm and after allowed is checked again; the list then
        // reopens at page 0. Cancelling does nothing.
        p.closeInventory(); core.dialogs().confirm(plugin.owner, p, plugin.lang().ref("exhibitions.delete"), plugin.lang().ref("exhibitions.delete-confirm"), () -> { if (allowed(p)) { result(p, data.delete(p.getUniqueId(), id)); list(p, 0); } }, () -> {}, this::allowed);
    }

    private ItemStack item(Player p, Material type, String key) { return item(type, plugin.lang().component(p, "exhibitions." + key)); }
    /**
     * Italic is turned off on the display name. Lore lines are kept in the order they were passed.
     */
    private ItemStack item(Material type, Component name, Component... lore) { PlatformCompatInterface platform = core.compat().platform(); ItemStack item = new ItemStack(type); platform.editMeta(item, meta -> { platform.displayName(meta, name.decoration(TextDecoration.ITALIC, false)); platform.lore(meta, Arrays.asList(lore)); }); return item; }
    /**
     * 54 slots means six rows: 45 content slots plus a bottom row of 9 for controls.
     */
    private Holder holder(Player p, Component title) { Holder h = new Holder(p.getUniqueId()); h.inventory = core.compat().platform().createInventory(h, 54, title); return h; }

    @EventHandler public void click(InventoryClickEvent event) {
        // Every click is cancelled while a Holder menu is the top inventory, including clicks in
        // the player's own inventory below it, so items cannot be moved in or out.
        if (!(core.compat().inventory().top(event.getView()).getHolder() instanceof Holder h)) return; event.setCancelled(true);
        // Only the viewer the holder was built for, clicking inside the top inventory, triggers
        // anything. Slot and shift are captured now and acted on a tick later, and only if the
        // player is still online and this exact inventory is still on top.
        if (!(event.getWhoClicked() instanceof Player p) || !allowed(p) || !h.viewer.equals(p.getUniqueId()) || event.getClickedInventory() != h.inventory) return; int slot = event.getSlot(); boolean shift = event.isShiftClick(); plugin.tasks().later(1L, () -> { if (p.isOnline() && core.compat().inventory().top(p.getOpenInventory()) == h.inventory) act(p, h, slot, shift); });
    }
    private void act(Player p, Holder h, int slot, boolean shift) {
        // Painting slots are checked before button slots. On them, visitors get no action, a plain
        // click edits the caption, and a shift-click asks to remove that painting.
        ExhibitionStore.PaintingRef ref = h.paintings.get(slot);
        if (ref != null) {
            ExhibitionStore.Exhibition e = data.get(h.exhibition); if (e == null || !e.visible(p.getUniqueId())) { p.closeInventory(); return; }
            if (!e.owner().equals(p.getUniqueId())) return;
            if (!shift) editCaption(p, e.id(), ref.entity(), h.page); else confirmRemoval(p, e.id(), ref, h.page);
            return;
        }
        Consumer<Player> action = h.actions.get(slot); if (action != null) action.accept(p);
    }

    /**
     * Confirming removes the reference through data.painting(..., false) and reopens the chest
     * view at the same page; cancelling just reopens it. Both paths bypass the panel check used in
     * open.
     */
    void confirmRemoval(Player p, UUID show, ExhibitionStore.PaintingRef ref, int page) { p.closeInventory(); core.dialogs().confirm(plugin.owner, p, plugin.lang().ref("panel.remove"), plugin.lang().plain(p, "qol.remove", "motif", ref.motif(), "x", ref.x(), "y", ref.y(), "z", ref.z()), () -> { if (!allowed(p)) return; result(p, data.painting(p.getUniqueId(), show, ref, false)); openChest(p, show, page); }, () -> openChest(p, show, page), this::allowed); }

    /**
     * Drags are always cancelled in these menus, since the click handler never sees them.
     */
    @EventHandler public void drag(InventoryDragEvent event) { if (core.compat().inventory().top(event.getView()).getHolder() instanceof Holder) event.setCancelled(true); }

    /**
     * Belongs to a single viewer. The actions map holds button callbacks and the paintings map
     * holds exhibition slots; exhibition and page are set only for an opened exhibition.
     */
    private static final class Holder implements InventoryHolder { final UUID viewer; final Map<Integer, Consumer<Player>> actions = new HashMap<>(); final Map<Integer, ExhibitionStore.PaintingRef> paintings = new HashMap<>(); Inventory inventory; UUID exhibition; int page; Holder(UUID viewer) { this.viewer = viewer; } void set(int slot, ItemStack icon, Consumer<Player> action) { inventory.setItem(slot, icon); actions.put(slot, action); } public Inventory getInventory() { return inventory; } }
}
