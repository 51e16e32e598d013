/*
 * Builds chest-inventory menus for the paint feature: a player's own artwork list, a detail page
 * per artwork, a tools and colour palette page, and moderator review lists and detail pages. Each
 * menu is a Holder that pairs an inventory with callbacks keyed by slot. The click listener
 * cancels every click in a Holder menu and runs the clicked slot's callback one tick later, only
 * if that same menu is still open for the player it was built for. Most callbacks run a
 * PaintFeature operation and then rebuild a menu, so the view shows the new state. Per-player
 * choices (tools target, review queue, last colour page) live in UUID-keyed maps that forget
 * clears.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * Must be registered as a Bukkit listener, or clicks in these menus are neither cancelled nor
 * dispatched to their actions.
 */
final class PaintMenus implements Listener {
  /**
   * Colour swatches fill slots 9 through 43, which is 35 slots between the tool row (0–8) and the
   * bottom control row (44–53).
   */
  static final int COLOURS_PER_PAGE = 35;
  /**
   * Artworks fill slots 0–44 of a 54-slot menu, leaving the bottom row 45–53 for navigation and
   * buttons.
   */
  static final int ARTWORKS_PER_PAGE = 45;
  /**
   * Indexed by PaintTool ordinal in tools(), so it needs at least as many entries as PaintTool has
   * constants; tool icons take slots from 0 upward, and slot 8 is reserved for the mirror toggle.
   */
  private static final Material[] TOOL_ICONS = {
      Material.FEATHER, Material.BRUSH, Material.BRUSH, Material.SPONGE,
      Material.WATER_BUCKET, Material.STRING, Material.ITEM_FRAME,
      Material.SPYGLASS};

  private final GalleryPlugin plugin;
  private final API core;
  private final PaintFeature paint;
  /**
   * Artwork that the tools menu's undo, redo and clear act on when it is opened through openTools
   * or the public tools overload; an entry persists until forget.
   */
  private final Map<UUID, Artwork> toolsTargets = new HashMap<>();
  /**
   * No entry means the combined review list; true selects the approvals queue and false the
   * reports queue, both passed to store.queue.
   */
  private final Map<UUID, Boolean> queues = new HashMap<>();
  /**
   * Last palette page shown in the tools menu; a missing entry is read as -1, which makes tools()
   * jump to the page holding the brush colour.
   */
  private final Map<UUID, Integer> colourPages = new HashMap<>();

  PaintMenus(GalleryPlugin plugin, API core, PaintFeature paint) {
    this.plugin = plugin;
    this.core = core;
    this.paint = paint;
  }

  /**
   * Drops all per-player menu state; without this call on leave, the three maps keep entries for
   * departed players.
   */
  void forget(UUID player) {
    colourPages.remove(player);
    queues.remove(player);
    toolsTargets.remove(player);
  }

  /**
   * Checked before every own-artwork and tools menu is built, and again each time a menu is
   * rebuilt after a click.
   */
  private boolean allowed(Player p) {
    return paint.on() && p.isOnline()
        && p.hasPermission("vystormgallery.paint");
  }

  void openMine(Player p) {
    if (!allowed(p)) {
      // The message distinguishes a disabled feature from a missing permission.
      paint.lang().send(p, paint.on() ? "denied" : "feature-off");
      return;
    }
    // An alternative panel presenter gets the first chance; the chest menu opens only when panels
    // is absent or returns false.
    if (paint.panels != null && paint.panels.openMine(p)) {
      return;
    }
    mine(p, 0);
  }

  void openTools(Player p) {
    openTools(p, paint.painter(p).current);
  }

  Artwork toolsTarget(Player p) {
    return toolsTargets.get(p.getUniqueId());
  }

  void openTools(Player p, Artwork target) {
    // The target is stored before the permission check, so even a denied call replaces the
    // remembered target.
    toolsTargets.put(p.getUniqueId(), target);
    if (!allowed(p)) {
      paint.lang().send(p, paint.on() ? "denied" : "feature-off");
      return;
    }
    if (paint.panels != null && paint.panels.openTools(p)) {
      return;
    }
    // Reopens on the last colour page this player viewed, or on the brush colour's page on the
    // first visit.
    tools(p, colourPages.getOrDefault(p.getUniqueId(), -1), false);
  }

  void openReview(Player p) {
    if (!paint.moderator(p)) {
      paint.lang().send(p, "denied");
      return;
    }
    if (paint.panels != null && paint.panels.openReview(p)) {
      return;
    }
    review(p, 0);
  }

  /**
   * Any page number is accepted and clamped, so stale navigation after deletions still lands on a
   * valid page.
   */
  void mine(Player p, int page) {
    if (!allowed(p)) {
      return;
    }
    List<Artwork> own = paint.store.byArtist(p.getUniqueId());
    // Ceiling division with a minimum of one page keeps the clamp range valid for an empty list.
    // Example: 46 artworks give (46 + 44) / 45 = 2 pages, and page 5 clamps to 1, which shows
    // index 45 in slot 0.
    int pages = Math.max(1, (own.size() + ARTWORKS_PER_PAGE - 1)
        / ARTWORKS_PER_PAGE);
    int pageIndex = Math.clamp(page, 0, pages - 1);
    // Players with the unlimited permission see "∞" in the title instead of the store's per-player
    // limit.
    boolean unlimited = p.hasPermission("vystormgallery.paint.unlimited");
    Holder h = holder(p, 54, text(p, "paint.menu-mine-title", "count",
        own.size(), "max", unlimited
            ? "∞" : Integer.toString(paint.store.perPlayer())));
    for (int i = pageIndex * ARTWORKS_PER_PAGE; i < Math.min(own.size(),
        (pageIndex + 1) * ARTWORKS_PER_PAGE); i++) {
      Artwork a = own.get(i);
      h.set(i % ARTWORKS_PER_PAGE, item(Material.FILLED_MAP,
              Component.text(a.name, TextColor.color(0xFFD700)),
              state(p, a),
              text(p, a.copyAllowed
                  ? "paint.menu-copies-on" : "paint.menu-copies-off"),
              text(p, "paint.menu-open-lore")),
          who -> detail(who, a.id, false));
    }
    if (own.isEmpty()) {
      // Placeholder in the centre slot with a null action, so clicking it does nothing.
      h.set(22, item(Material.PAPER, text(p, "paint.menu-none"),
          text(p, "paint.menu-none-lore")), null);
    }
    if (pageIndex > 0) {
      h.set(45, item(Material.ARROW, text(p, "paint.menu-previous")),
          who -> mine(who, pageIndex - 1));
    }
    h.set(47, item(Material.MAP, text(p, "paint.menu-new"),
        text(p, "paint.menu-new-lore")), who -> {
      who.closeInventory();
      paint.create(who, null);
    });
    h.set(48, item(Material.FEATHER, text(p, "paint.menu-brush"),
        text(p, "paint.menu-brush-lore")), who -> {
      who.closeInventory();
      paint.giveBrush(who);
    });
    // Targets the painter's current artwork, not the remembered tools target, and its back action
    // returns to this same page.
    h.set(49, item(Material.BRUSH, text(p, "paint.menu-tools"),
            text(p, "paint.menu-tools-lore")),
        who -> tools(who,
            colourPages.getOrDefault(who.getUniqueId(), -1), false, viewer ->
            mine(viewer, pageIndex)));
    // The review shortcut is shown only to moderators; review() checks the permission again when
    // it is clicked.
    if (paint.moderator(p)) {
      h.set(51, item(Material.SPYGLASS, text(p, "paint.menu-review"),
          text(p, "paint.menu-review-lore")), who -> review(who, 0));
    }
    if (pageIndex + 1 < pages) {
      h.set(53, item(Material.ARROW, text(p, "paint.menu-next")),
          who -> mine(who, pageIndex + 1));
    }
    p.openInventory(h.inventory);
  }

  /**
   * Precedence is hidden, then locked, then pending (only while approval is enabled and the
   * artwork is unapproved), then visible.
   */
  private Component state(Player p, Artwork a) {
    String key = a.hidden ? "paint.state-hidden"
        : a.locked ? "paint.state-locked"
        : paint.approval() && !a.approved ? "paint.state-pending"
        : "paint.state-visible";
    return text(p, key);
  }

  /**
   * Only the artist can open this page; a missing artwork, another owner or a failed permission
   * check falls back to page 0 of the own list.
   */
  void detail(Player p, UUID id, boolean confirmDelete) {
    Artwork a = paint.store.get(id);
    if (!allowed(p) || a == null || !a.artist.equals(p.getUniqueId())) {
      mine(p, 0);
      return;
    }
    Holder h = holder(p, 27, Component.text(a.name));
    h.set(4, item(Material.FILLED_MAP,
        Component.text(a.name, TextColor.color(0xFFD700)),
        state(p, a), text(p, "paint.menu-id", "id", a.shortId())), null);
    h.set(10, item(Material.MAP, text(p, "paint.menu-copy"),
        text(p, "paint.menu-copy-lore")), who -> {
      who.closeInventory();
      // Looks the artwork up again by id when clicked, so it acts on whatever the store holds at
      // that moment.
      paint.copy(who, paint.store.get(id));
    });
    h.set(11, item(Material.NAME_TAG, text(p, "paint.menu-rename")),
        who -> prompt(who, "paint.rename-prompt", a.name, name -> {
      paint.result(who, paint.rename(who, paint.store.get(id), name));
      detail(who, id, false);
    }));
    h.set(12, item(a.copyAllowed ? Material.LIME_DYE : Material.GRAY_DYE,
            text(p, a.copyAllowed ? "paint.menu-copies-on"
                : "paint.menu-copies-off"),
            text(p, "paint.menu-copies-lore")),
        who -> {
          // Sends the negation of the flag as it was when the menu was built, then rebuilds the
          // page to show the result.
          paint.result(who, paint.copies(who, paint.store.get(id),
              !a.copyAllowed));
          detail(who, id, false);
        });
    // The submit button appears only while approval is enabled and the artwork is neither approved
    // nor already submitted.
    if (paint.approval() && !a.approved && !a.submitted) {
      h.set(15, item(Material.PAPER, text(p, "paint.submit")), who -> {
        paint.result(who, paint.submit(who, a));
        detail(who, id, false);
      });
    }
    // Passes this artwork as the explicit target and a back action that returns to this detail
    // page.
    h.set(13, item(Material.BRUSH, text(p, "paint.menu-tools"),
            text(p, "paint.menu-tools-lore")),
        who -> tools(who,
            colourPages.getOrDefault(who.getUniqueId(), -1), false, a,
            viewer -> detail(viewer, id, false)));
    // The screen editor button needs the screen component, the screenEditor setting and a client
    // that draws screen maps; otherwise slot 14 shows an inert frame item.
    if (paint.screen != null && paint.screenEditor()
        && PaintScreen.clientDrawsScreenMaps(p)) {
      h.set(14, item(Material.ENDER_EYE, text(p, "paint.menu-screen"),
              text(p, "paint.menu-screen-lore")),
          who -> {
            who.closeInventory();
            if (!paint.openScreen(who, paint.store.get(id))) {
              paint.lang().send(who, "paint.screen-unavailable");
            }
          });
    } else {
      h.set(14, item(Material.ITEM_FRAME,
              text(p, "paint.screen-unavailable")), null);
    }
    // Two-step delete: the first click rebuilds the page with confirmDelete set, showing TNT, and
    // only the second click deletes and returns to the own list. Any other rebuild passes false
    // and cancels the pending confirmation.
    h.set(16, confirmDelete
            ? item(Material.TNT, text(p, "paint.menu-delete-confirm"),
            text(p, "paint.menu-delete-confirm-lore"))
            : item(Material.BARRIER, text(p, "paint.menu-delete"),
            text(p, "paint.menu-delete-lore")),
        who -> {
          if (!confirmDelete) {
            detail(who, id, true);
          } else {
            paint.result(who, paint.deleteOwn(who, paint.store.get(id)));
            mine(who, 0);
          }
        });
    h.set(22,
        item(Material.ARROW, text(p, "paint.menu-back")),
        who -> mine(who, 0));
    p.openInventory(h.inventory);
  }

  /**
   * Uses the target remembered by openTools, with a back action to the first own-list page.
   */
  void tools(Player p, int page, boolean confirmClear) {
    tools(p, page, confirmClear, toolsTarget(p), who -> mine(who, 0));
  }

  /**
   * Uses the painter's current artwork as the target.
   */
  private void tools(Player p, int page, boolean confirmClear,
      Consumer<Player> back) {
    tools(p, page, confirmClear, paint.painter(p).current, back);
  }

  /**
   * Every action rebuilds this menu with the same target and back action, so both carry through
   * any number of clicks.
   */
  private void tools(Player p, int page, boolean confirmClear,
      Artwork target, Consumer<Player> back) {
    if (!allowed(p)) {
      return;
    }
    PaintFeature.Painter painter = paint.painter(p);
    PaintBrush brush = painter.brush;
    List<Byte> colours = paint.store.palette().hueOrder();
    // Ceiling division; for example, 70 colours give (70 + 34) / 35 = 2 pages.
    int pages = (colours.size() + COLOURS_PER_PAGE - 1) / COLOURS_PER_PAGE;
    // A negative page selects the page holding the brush colour: index 70 gives 70 / 35 = page 2.
    // A colour missing from the palette gives indexOf -1, which max raises to 0, so page 0.
    int pageIndex = page < 0
        ? Math.max(0, colours.indexOf(brush.colour())) / COLOURS_PER_PAGE
        : Math.clamp(page, 0, pages - 1);
    // Remembered so the next openTools or tools button returns to this page.
    colourPages.put(p.getUniqueId(), pageIndex);
    Holder h = holder(p, 54, text(p, "paint.menu-tools-title",
        "page", pageIndex + 1, "pages", pages));
    PaintTool[] tools = PaintTool.values();
    for (int i = 0; i < tools.length; i++) {
      PaintTool tool = tools[i];
      // Marks the brush's current tool, names the tool through its plain translated key, and uses
      // the key plus "-desc" as lore.
      ItemStack icon = item(TOOL_ICONS[i], text(p, tool == brush.tool()
              ? "paint.menu-tool-current" : "paint.menu-tool",
          "tool", plain(p, tool.key())), text(p, tool.key() + "-desc"));
      // The stack count shows the tool's size, so a size-3 tool shows "3"; sizes of 1 or less keep
      // a single item.
      if (tool.size > 1) {
        icon.setAmount(tool.size);
      }
      // Selecting a tool redraws the same page and clears any pending clear confirmation.
      h.set(i, icon, who -> {
        paint.tool(who, tool);
        tools(who, pageIndex, false, target, back);
      });
    }
    h.set(8, item(brush.mirror() ? Material.LIGHT_BLUE_STAINED_GLASS_PANE
                : Material.GLASS_PANE,
            text(p, brush.mirror() ? "paint.menu-mirror-on"
                : "paint.menu-mirror-off"),
            text(p, "paint.menu-mirror-lore")),
        who -> {
          // Reads the live painter state at click time instead of the brush captured when the menu
          // was built.
          paint.mirror(who, !paint.painter(who).brush.mirror());
          tools(who, pageIndex, false, target, back);
        });
    int slot = 9;
    // slot advances together with i, so page 1 shows palette indices 35–69 in slots 9–43.
    for (int i = pageIndex * COLOURS_PER_PAGE; i < Math.min(colours.size(),
        (pageIndex + 1) * COLOURS_PER_PAGE); i++, slot++) {
      byte colour = colours.get(i);
      h.set(slot, swatch(p, colour, colour == brush.colour()), who -> {
        paint.colour(who, colour);
        tools(who, pageIndex, false, target, back);
      });
    }
    // Slot 44 runs whatever back action the caller supplied.
    h.set(44, item(Material.BOOK, text(p, "paint.menu-back")), back);
    if (pageIndex > 0) {
      h.set(45, item(Material.ARROW, text(p, "paint.menu-previous")),
          who -> tools(who, pageIndex - 1, false, target, back));
    }
    // Up to four recent colours fill slots 46–49, just before the undo button in slot 50.
    List<Byte> recent = brush.recent();
    for (int recentIndex = 0; recentIndex < Math.min(4, recent.size());
        recentIndex++) {
      byte colour = recent.get(recentIndex);
      h.set(46 + recentIndex, swatch(p, colour, colour == brush.colour()),
          who -> {
            paint.colour(who, colour);
            tools(who, pageIndex, false, target, back);
          });
    }
    h.set(50, item(Material.RECOVERY_COMPASS, text(p, "paint.menu-undo"),
        text(p, "paint.menu-undo-lore")),
        who -> {
          // The third argument chooses direction: true undoes and false, in the next button,
          // redoes.
          paint.undo(who, target, true);
          tools(who, pageIndex, false, target, back);
        });
    h.set(51, item(Material.COMPASS, text(p, "paint.menu-redo"),
        text(p, "paint.menu-redo-lore")),
        who -> {
          paint.undo(who, target, false);
          tools(who, pageIndex, false, target, back);
        });
    // Two-step clear like delete; the confirm label adds the target's name, or a dash when there
    // is no target.
    h.set(52, confirmClear
            ? item(Material.TNT, text(p, "paint.menu-clear-confirm")
            .append(Component.text(" · "
                + (target == null ? "—" : target.name))),
            text(p, "paint.menu-clear-confirm-lore"))
            : item(Material.BUCKET, text(p, "paint.menu-clear"),
            text(p, "paint.menu-clear-lore")),
        who -> {
          if (confirmClear) {
            paint.clear(who, target);
            tools(who, pageIndex, false, target, back);
          } else {
            tools(who, pageIndex, true, target, back);
          }
        });
    if (pageIndex + 1 < pages) {
      h.set(53, item(Material.ARROW, text(p, "paint.menu-next")),
          who -> tools(who, pageIndex + 1, false, target, back));
    }
    p.openInventory(h.inventory);
  }

  /**
   * Builds a leather horse armour item dyed to the palette colour's RGB, hides the dye and
   * attribute lines, and names it with a block glyph in that colour followed by the palette's hex
   * text.
   */
  ItemStack swatch(Player p, byte colour, boolean current) {
    int rgb = paint.store.palette().rgb(colour);
    ItemStack item = new ItemStack(Material.LEATHER_HORSE_ARMOR);
    PlatformCompatInterface platform = core.compat().platform();
    platform.editMeta(item, meta -> {
      // The dye is applied only when the meta is leather armour meta; flags, name and lore are set
      // in either case.
      if (meta instanceof LeatherArmorMeta leather) {
        leather.setColor(Color.fromRGB(rgb));
      }
      meta.addItemFlags(ItemFlag.HIDE_DYE, ItemFlag.HIDE_ATTRIBUTES);
      platform.displayName(meta, Component.text(
              "██ " + paint.store.palette().hex(colour),
              TextColor.color(rgb))
          .decoration(TextDecoration.ITALIC, false));
      platform.lore(meta, List.of(PaintItems.plain(text(p,
          current ? "paint.menu-colour-current" : "paint.menu-colour"))));
    });
    return item;
  }

  /**
   * The queue choice saved by queue() decides whether this shows the combined review list or one
   * filtered queue.
   */
  void review(Player p, int page) {
    if (!paint.moderator(p)) {
      return;
    }
    Boolean queue = queues.get(p.getUniqueId());
    List<Artwork> list = queue == null ? paint.store.review()
        : paint.store.queue(queue);
    int pages = Math.max(1, (list.size() + ARTWORKS_PER_PAGE - 1)
        / ARTWORKS_PER_PAGE);
    int pageIndex = Math.clamp(page, 0, pages - 1);
    Holder h = holder(p, 54,
        text(p, "paint.menu-review-title", "count", list.size()));
    for (int i = pageIndex * ARTWORKS_PER_PAGE; i < Math.min(list.size(),
        (pageIndex + 1) * ARTWORKS_PER_PAGE); i++) {
      Artwork a = list.get(i);
      // Reported artworks use a red banner so they stand out from the plain map icons.
      h.set(i % ARTWORKS_PER_PAGE, item(a.reports.isEmpty()
                  ? Material.FILLED_MAP : Material.RED_BANNER,
              Component.text(a.name, TextColor.color(0xFFD700)),
              text(p, "paint.menu-by", "artist", a.artistName),
              text(p, "paint.menu-reports", "count", a.reports.size()),
              state(p, a), text(p, "paint.menu-moderate-lore")),
          who -> reviewDetail(who, a.id, false));
    }
    // The pending queue button is offered only while approval is enabled.
    if (paint.approval()) {
      h.set(46, item(Material.LIME_DYE, text(p, "paint.state-pending")),
          who -> queue(who, true));
    }
    h.set(47,
        item(Material.RED_BANNER, text(p, "paint.label-reports")),
        who -> queue(who, false));
    // Removing the saved choice returns the list to the combined review view.
    h.set(48,
        item(Material.FILLED_MAP, text(p, "paint.menu-review")),
        who -> { queues.remove(who.getUniqueId()); review(who, 0); });
    if (list.isEmpty()) {
      h.set(22, item(Material.PAPER, text(p, "paint.menu-review-empty")),
          null);
    }
    if (pageIndex > 0) {
      h.set(45, item(Material.ARROW, text(p, "paint.menu-previous")),
          who -> review(who, pageIndex - 1));
    }
    h.set(49, item(Material.ARROW, text(p, "paint.menu-back")),
        who -> mine(who, 0));
    if (pageIndex + 1 < pages) {
      h.set(53, item(Material.ARROW, text(p, "paint.menu-next")),
          who -> review(who, pageIndex + 1));
    }
    p.openInventory(h.inventory);
  }

  /**
   * Saves the queue choice before rebuilding, since review() reads it from the map.
   */
  void queue(Player p, boolean approvals) {
    queues.put(p.getUniqueId(), approvals);
    review(p, 0);
  }

  void reviewDetail(Player p, UUID id, boolean confirmDelete) {
    reviewDetail(p, id, confirmDelete, 0);
  }

  private void reviewDetail(Player p, UUID id, boolean confirmDelete,
      int reportPage) {
    // A missing artwork or a player who is no longer a moderator is sent back to the review list.
    Artwork a = paint.store.get(id);
    if (!paint.moderator(p) || a == null) {
      review(p, 0);
      return;
    }
    Holder h = holder(p, 27, Component.text(a.name));
    List<Component> lore = new ArrayList<>(List.of(
        text(p, "paint.menu-by", "artist", a.artistName),
        text(p, "paint.menu-id", "id", a.shortId()),
        state(p, a),
        text(p, "paint.menu-reports", "count", a.reports.size())));
    // A snapshot of the reports at build time, used both for paging and for the dismiss check
    // below.
    List<Artwork.Report> reports = List.copyOf(a.reports.values());
    // Five reports per page; the last page index is (n - 1) / 5, floored at 0 when there are none.
    // Example: 12 reports give pages 0–2, and page 2 shows reports 10 and 11.
    int page = Math.clamp(reportPage, 0, Math.max(0, (reports.size() - 1) / 5));
    if (page > 0) {
      h.set(18, item(Material.ARROW, text(p, "paint.menu-previous")),
          who -> reviewDetail(who, id, false, page - 1));
    }
    if ((page + 1) * 5 < reports.size()) {
      h.set(26, item(Material.ARROW, text(p, "paint.menu-next")),
          who -> reviewDetail(who, id, false, page + 1));
    }
    // Report items fill slots 0, 1, 2, 3 and 5, skipping slot 4, which holds the artwork icon.
    int reportSlot = 0;
    for (Artwork.Report r : reports.subList(page * 5,
        Math.min(reports.size(), (page + 1) * 5))) {
      Component reason = text(p, "paint.menu-report-line",
          "reporter", r.reporterName(), "reason",
          r.reason().isEmpty() ? "-" : r.reason());
      // Lines for this page's reports are also added to the lore that slot 4 receives after the
      // loop.
      lore.add(reason);
      if (reportSlot == 4) {
        reportSlot++;
      }
      h.set(reportSlot++, item(Material.PAPER, reason,
          text(p, "paint.menu-preview")), who -> {
        who.closeInventory();
        // Previews the artwork as seen by this report's reporter.
        paint.preview(who, a, r.reporter());
      });
    }
    h.set(4, item(Material.FILLED_MAP,
        Component.text(a.name, TextColor.color(0xFFD700)),
        lore.toArray(Component[]::new)), null);
    h.set(9, item(Material.SPYGLASS, text(p, "paint.menu-preview"),
        text(p, "paint.menu-preview-lore")), who -> {
      who.closeInventory();
      paint.preview(who, paint.store.get(id));
    });
    // Hide or show is chosen from the state when the menu was built; moderate() rebuilds the page
    // afterwards.
    h.set(10, item(a.hidden ? Material.ENDER_EYE
            : Material.ENDER_PEARL,
            text(p, a.hidden ? "paint.menu-show" : "paint.menu-hide")),
        who -> moderate(who, id,
            a.hidden ? PaintFeature.Moderation.SHOW
                : PaintFeature.Moderation.HIDE));
    h.set(11, item(a.locked ? Material.TRIPWIRE_HOOK : Material.IRON_BARS,
            text(p, a.locked ? "paint.menu-unlock" : "paint.menu-lock"),
            text(p, "paint.menu-lock-lore")),
        who -> moderate(who, id, a.locked
            ? PaintFeature.Moderation.UNLOCK
            : PaintFeature.Moderation.LOCK));
    // Approve is offered only while approval is enabled and the artwork has been submitted but not
    // yet approved.
    if (paint.approval() && !a.approved && a.submitted) {
      h.set(12,
          item(Material.LIME_DYE, text(p, "paint.menu-approve")),
          who -> moderate(who, id, PaintFeature.Moderation.APPROVE));
    }
    // Dismissing goes through a confirmation dialog that stays valid only while the viewer is
    // online and still a moderator.
    if (!a.reports.isEmpty()) {
      h.set(13, item(Material.MILK_BUCKET, text(p, "paint.menu-dismiss"),
          text(p, "paint.menu-dismiss-lore")),
          who -> core.dialogs().confirm(plugin.owner, who,
              paint.lang().ref("paint.menu-dismiss"), paint.lang().plain(who,
                  "paint.menu-reports", "count", reports.size()), () -> {
                // If the reports changed while the dialog was open, the page is rebuilt instead of
                // dismissing, so newly arrived reports are not dismissed unseen.
                if (reports.equals(List.copyOf(a.reports.values()))) {
                  moderate(who, id, PaintFeature.Moderation.DISMISS);
                } else {
                  reviewDetail(who, id, false);
                }
              }, () -> reviewDetail(who, id, false),
              viewer -> viewer.isOnline() && paint.moderator(viewer)));
    }
    // A non-null ban entry for the artist means banned, and the button switches between ban and
    // unban.
    boolean banned = paint.store.ban(a.artist) != null;
    h.set(15, item(banned ? Material.LEVER
            : Material.REDSTONE_TORCH, text(p,
            banned ? "paint.menu-unban" : "paint.menu-ban",
            "artist", a.artistName),
            text(p, "paint.menu-ban-lore")),
        who -> {
          if (banned) {
            paint.result(who, paint.unban(who, a.artist, a.artistName));
            reviewDetail(who, id, false);
          } else {
            // Banning first asks for a reason, with an empty starting value.
            prompt(who, "paint.ban-prompt", "", banReason -> {
              paint.result(who, paint.ban(who, a.artist, a.artistName,
                  banReason));
              reviewDetail(who, id, false);
            });
          }
        });
    h.set(16, confirmDelete
            ? item(Material.TNT, text(p, "paint.menu-delete-confirm"),
            text(p, "paint.menu-delete-confirm-lore"))
            : item(Material.BARRIER, text(p, "paint.menu-delete"),
            text(p, "paint.menu-delete-staff-lore")),
        who -> {
          if (!confirmDelete) {
            reviewDetail(who, id, true);
          } else {
            paint.result(who, paint.moderate(who, paint.store.get(id),
                PaintFeature.Moderation.DELETE));
            review(who, 0);
          }
        });
    Boolean queue = queues.get(p.getUniqueId());
    // The next-case button appears only while a queue is chosen. It wraps with modulo: with 3
    // cases and the current at index 2 it goes to 0. If the artwork has left the queue, indexOf
    // gives -1 and it opens the first case.
    if (queue != null) {
      h.set(24, item(Material.ARROW, text(p, "paint.menu-next")), who -> {
        List<Artwork> cases = paint.store.queue(queue);
        if (cases.isEmpty()) {
          review(who, 0);
        } else {
          int next = (cases.indexOf(a) + 1) % cases.size();
          reviewDetail(who, cases.get(next).id, false);
        }
      });
    }
    h.set(22,
        item(Material.ARROW, text(p, "paint.menu-back")),
        who -> review(who, 0));
    p.openInventory(h.inventory);
  }

  /**
   * Applies a moderation action to the stored artwork, reports the result and rebuilds the detail
   * page.
   */
  private void moderate(Player who, UUID id,
      PaintFeature.Moderation action) {
    paint.result(who, paint.moderate(who, paint.store.get(id), action));
    reviewDetail(who, id, false);
  }

  /**
   * Closes the menu before opening a text dialog. The callback runs only if the player is still
   * online and the feature is on when the answer arrives; cancelling does nothing.
   */
  void prompt(Player p, String key, String value,
      Consumer<String> callback) {
    p.closeInventory();
    core.dialogs().prompt(plugin.owner, p, paint.lang().ref("paint.menu-mine"),
        paint.lang().ref(key), value, text -> {
          if (p.isOnline() && paint.on()) {
            callback.accept(text);
          }
        }, () -> { }, who -> who.isOnline() && paint.on());
  }

  /**
   * Resolves a translated component for the player and passes it through PaintItems.plain.
   */
  private Component text(Player p, String key, Object... args) {
    return PaintItems.plain(paint.lang().component(p, key, args));
  }

  private String plain(Player p, String key) {
    return paint.lang().plain(p, key);
  }

  /**
   * Turns italics off on the name unless the component already sets them, passes each lore line
   * through PaintItems.plain and hides attribute lines.
   */
  private ItemStack item(Material type, Component name, Component... lore) {
    PlatformCompatInterface platform = core.compat().platform();
    ItemStack item = new ItemStack(type);
    platform.editMeta(item, meta -> {
      platform.displayName(meta,
          name.decorationIfAbsent(TextDecoration.ITALIC,
              TextDecoration.State.FALSE));
      List<Component> lines = new ArrayList<>();
      for (Component line : lore) {
        lines.add(PaintItems.plain(line));
      }
      platform.lore(meta, lines);
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    });
    return item;
  }

  /**
   * The holder is made first so the inventory can be created with it as owner; getHolder() then
   * identifies the menu in click().
   */
  private Holder holder(Player p, int size, Component title) {
    Holder h = new Holder(p.getUniqueId());
    h.inventory = core.compat().platform().createInventory(h, size, title);
    return h;
  }

  /**
   * Cancels every click while a Holder menu is on top, including clicks in the player's own
   * inventory, so no items move in or out.
   */
  @EventHandler
  public void click(InventoryClickEvent event) {
    Inventory top = core.compat().inventory().top(event.getView());
    if (top == null || !(top.getHolder() instanceof Holder h)) {
      return;
    }
    event.setCancelled(true);
    // Only the player the menu was built for, clicking inside the menu itself, can trigger an
    // action; getSlot then matches the slots used in set().
    if (!(event.getWhoClicked() instanceof Player p)
        || !h.viewer.equals(p.getUniqueId())
        || event.getClickedInventory() != h.inventory) {
      return;
    }
    Consumer<Player> action = h.actions.get(event.getSlot());
    if (action == null) {
      return;
    }
    // Run the action a tick later, only while this menu is still open.
    plugin.tasks().later(1, () -> {
      // Identity comparison with h.inventory makes a click on a menu that has since been replaced
      // do nothing.
      if (p.isOnline() && core.compat().inventory().top(p.getOpenInventory())
          == h.inventory) {
        action.accept(p);
      }
    });
  }

  /**
   * Drags are cancelled whenever a Holder menu is on top, whichever inventory they touch.
   */
  @EventHandler
  public void drag(InventoryDragEvent event) {
    Inventory top = core.compat().inventory().top(event.getView());
    if (top != null && top.getHolder() instanceof Holder) {
      event.setCancelled(true);
    }
  }

  /**
   * Marks an inventory as one of these menus and maps slots to actions. inventory is assigned by
   * holder() after construction, so set() must not be called before then.
   */
  static final class Holder implements InventoryHolder {
    final UUID viewer;
    final Map<Integer, Consumer<Player>> actions = new HashMap<>();
    Inventory inventory;

    Holder(UUID viewer) {
      this.viewer = viewer;
    }

    /**
     * A null action leaves the slot as decoration; an action already stored for that slot is not
     * removed.
     */
    void set(int slot, ItemStack icon, Consumer<Player> action) {
      inventory.setItem(slot, icon);
      if (action != null) {
        actions.put(slot, action);
      }
    }

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }
}
