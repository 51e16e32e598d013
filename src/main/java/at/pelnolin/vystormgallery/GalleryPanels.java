/*
 * Registers three panels with the core panel service (a motif picker for one painting, an
 * exhibition detail page and an exhibition browser) and routes their button callbacks back into
 * the plugin and the exhibition store. openMotifs and openExhibitions record, per player, which
 * painting or exhibition the panel is for and which chest page to return to. The render callbacks
 * and chest fallbacks later read those maps. Every action re-checks access and looks the painting
 * or exhibition up again by id instead of trusting what was rendered. Instances come only from the
 * static register; close releases the panels and clears the maps, while forget drops one player's
 * state.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;

/** Vystorm Panel integration. */
final class GalleryPanels {
  private final GalleryPlugin plugin;
  private final API core;
  private final Exhibitions exhibitions;
  private final ExhibitionStore store;
  private final Panels panels;
  /**
   * Pairs the painting or exhibition a player last opened with the chest page to reopen if the
   * panel cannot be shown.
   */
  private record Target(UUID id, int chestPage) {}
  private final MotifPanel motifs = new MotifPanel();
  /**
   * Browser and detail are separate instances, so forget can reset each one for a player without
   * touching the other.
   */
  private final ExhibitionPanel browser = new ExhibitionPanel();
  private final ExhibitionPanel detail = new ExhibitionPanel();
  /**
   * Keyed by player id and read by the motif render and fallback; entries stay until forget or
   * close.
   */
  private final Map<UUID, Target> paintings = new HashMap<>();
  private final Map<UUID, Target> shows = new HashMap<>();
  /**
   * Chest page for the exhibition list fallback; it is set only when the browser is opened without
   * an exhibition.
   */
  private final Map<UUID, Integer> browserPages = new HashMap<>();

  private GalleryPanels(GalleryPlugin plugin, API core,
                        Exhibitions exhibitions, ExhibitionStore store) {
    this.plugin = plugin;
    this.core = core;
    this.exhibitions = exhibitions;
    this.store = store;
    // The panels are scoped to the owning plugin, which is the scope close later releases as a
    // whole.
    panels = core.gui().panels().of(plugin.owner);
  }

  /** Registers the panels; on failure, releases what was registered and rethrows. */
  static GalleryPanels register(GalleryPlugin plugin, API core,
                                Exhibitions exhibitions,
                                ExhibitionStore store) {
    // If any registration throws, close releases whatever was registered under the owner before
    // the original failure is rethrown, so no partial set of panels stays registered.
    var integration = new GalleryPanels(plugin, core, exhibitions, store);
    try {
      integration.register();
      return integration;
    } catch (RuntimeException failure) {
      integration.close();
      throw failure;
    }
  }

  /**
   * Each panel combines allowed with a feature toggle for access, builds its view from the stored
   * target in render, and names a chest fallback; dialogFallback is enabled for all three.
   */
  private void register() {
    panels.register("motifs", PanelSpec
        .builder(plugin.lang().ref("panel.motifs"))
        .access(p -> allowed(p) && GalleryPlugin.enabled(plugin, Feature.MOTIF_MENU))
        .render(ctx -> {
          // panelPainting is called again on every render, so a painting that is gone or no longer
          // usable by this player shows the unavailable page instead of stale data.
          var target = paintings.get(ctx.player().getUniqueId());
          var painting = target == null ? null
              : plugin.panelPainting(ctx.player(), target.id());
          if (painting == null) return unavailable(ctx);
          // With favourites off the set is empty, and with the album off album is null, so no row
          // gets a favourite flag or a tick.
          var favourites = plugin.favouritesEnabled()
              ? plugin.favourites(ctx.player()) : Set.<String>of();
          var album = plugin.albumEnabled()
              ? plugin.album(ctx.player()) : null;
          List<MotifPanel.Row> rows = new ArrayList<>();
          // Motifs whose key no longer resolves to a known Art are skipped. Each row carries the
          // key, a title prefixed with a tick when the album has it, a size label such as 2×1 and
          // the favourite flag.
          for (var variant : plugin.filteredMotifs(ctx.player(), painting)) {
            var art = GalleryPlugin.arts().get(NamespacedKey.fromString(variant.key()));
            if (art != null) {
              rows.add(new MotifPanel.Row(variant.key(),
                  album != null && album.has(variant.key())
                      ? Component
                          .text("✓ ").append(GalleryPlugin.title(art))
                      : GalleryPlugin.title(art),
                  variant.width() + "×" + variant.height(),
                  favourites.contains(variant.key())));
            }
          }
          // The live painting's current key feeds both the overview and playlist, which reports
          // whether that key is among the stored playlist keys.
          var current = ((Keyed) painting.getArt())
              .getKey().toString();
          // Lock and slideshow controls appear only when the feature is on and the player has the
          // matching permission; the playlist is null when playlists are unavailable to this
          // player.
          return motifs.render(ctx, new MotifPanel.Overview(
              painting.getUniqueId(), rows, current,
              plugin.favouritesEnabled(),
              plugin.lock().enabled() && ctx.player()
                  .hasPermission("vystormgallery.lock"),
              plugin.lock().owner(painting) != null,
              plugin.lock().ownerName(painting),
              plugin.slideshowEnabled() && ctx.player()
                  .hasPermission("vystormgallery.slideshow"),
              plugin.slideshow().seconds(painting),
              plugin.slideshow().minSeconds(),
              plugin.slideshow().maxSeconds(),
              plugin.slideshow().interval(painting),
              plugin.playlistsAvailable(ctx.player())
                  ? playlist(painting, current) : null,
              true, plugin.undoAvailable()),
              motifActions);
        })
        .dialogFallback(true)
        .fallback(this::motifFallback)
        .build());
    panels.register("exhibition", PanelSpec
        .builder(plugin.lang().ref("exhibitions.title"))
        .access(p -> allowed(p)
            && GalleryPlugin.enabled(plugin, Feature.EXHIBITIONS))
        .render(ctx -> {
          // Rendering needs a stored target whose exhibition still exists and is visible to the
          // viewer; otherwise the denied page is shown.
          var target = shows.get(ctx.player().getUniqueId());
          var entry = target == null ? null : store.get(target.id());
          if (entry == null || !entry.visible(ctx.player().getUniqueId())) {
            return unavailable(ctx);
          }
          List<ExhibitionPanel.PaintingRow> rows = new ArrayList<>();
          for (var ref : entry.paintings()) {
            var world = Bukkit.getWorld(ref.world());
            Painting painting = null;
            // Entities are looked up only when the chunk holding the stored block position is
            // loaded. Shifting right by 4 gives chunk coordinates, so x = 37 is chunk 2 and x = -1
            // is chunk -1. Without a live painting, the motif stored in the reference is used.
            if (world != null && world.isChunkLoaded(
                ref.x() >> 4, ref.z() >> 4)) {
              Entity found = core.compat().platform()
                  .getEntity(world, ref.entity());
              if (found instanceof Painting stored && stored.isValid()) {
                painting = stored;
              }
            }
            var motif = painting == null
                ? ref.motif()
                : ((Keyed) painting.getArt()).getKey().toString();
            var loaded = painting != null;
            // Keys in the gallery namespace are not shown as keys. The label comes from stopTitle,
            // the row counts as loaded only when a label was produced, and otherwise the unloaded
            // text is shown.
            if (motif.startsWith("gallery:")) {
              var label = world == null || !world.isChunkLoaded(
                  ref.x() >> 4, ref.z() >> 4) ? null
                  : plugin.stopTitle(core.compat().platform()
                      .getEntity(world, ref.entity()), ref, ctx.player());
              loaded = label != null;
              motif = loaded ? label.toString()
                  : ctx.text("exhibitions.unloaded");
            }
            // The location shows the world name when the world is loaded and the stored world id
            // otherwise, followed by the x, y, z block coordinates.
            rows.add(new ExhibitionPanel.PaintingRow(ref.entity(), motif,
                (world == null ? ref.world().toString() : world.getName())
                    + " " + ref.x() + ", " + ref.y() + ", " + ref.z(),
                loaded));
          }
          // The owner and voted flags are computed from the viewer's id; the tour option needs
          // tours enabled and at least two painting rows.
          return detail.detail(ctx, new ExhibitionPanel.Overview(
              entry(entry), rows,
              entry.owner().equals(ctx.player().getUniqueId()),
              entry.votes().contains(ctx.player().getUniqueId()),
              plugin.tours().enabled() && rows.size() >= 2),
              exhibitionActions);
        })
        .dialogFallback(true)
        .fallback(this::exhibitionFallback)
        .build());
    // The browser lists what exhibitions.filtered returns for this player. It is the only panel
    // with a menu entry, and its fallback reopens the chest list at the page stored by
    // openExhibitions, or page 0 if none was stored.
    panels.register("exhibitions", PanelSpec
        .builder(plugin.lang().ref("exhibitions.title"))
        .access(p -> allowed(p)
            && GalleryPlugin.enabled(plugin, Feature.EXHIBITIONS))
        .render(ctx -> browser.browser(ctx,
            exhibitions.filtered(ctx.player()).stream()
                .map(GalleryPanels::entry).toList(),
            exhibitionActions))
        .menu(MenuCategory.COMMUNITY, Material.PAINTING,
            plugin.lang().ref("exhibitions.description"))
        .dialogFallback(true)
        .fallback(p -> exhibitions.listChest(p,
            browserPages.getOrDefault(p.getUniqueId(), 0)))
        .build());
  }

  /**
   * Keys that fail to parse or name no known Art still get a row, titled by Cycle.pretty with an
   * empty size label. The boolean passed to Playlist tells whether the current motif is among the
   * keys.
   */
  private MotifPanel.Playlist playlist(Painting painting, String current) {
    var keys = plugin.playlist().read(painting);
    List<MotifPanel.Row> entries = new ArrayList<>();
    for (var key : keys) {
      var parsed = NamespacedKey.fromString(key);
      var art = parsed == null ? null : GalleryPlugin.arts().get(parsed);
      entries.add(art == null
          ? new MotifPanel.Row(key, Cycle.pretty(key), "", false)
          : new MotifPanel.Row(key, GalleryPlugin.title(art),
              PaintingCompat.access().width(art) + "×"
                  + PaintingCompat.access().height(art), false));
    }
    return new MotifPanel.Playlist(entries, keys.contains(current),
        SlideshowPlaylist.MAX);
  }

  /**
   * Reduces a stored exhibition to a list entry, keeping counts of paintings and votes instead of
   * the collections.
   */
  private static ExhibitionPanel.Entry entry(ExhibitionStore.Exhibition exhibition) {
    return new ExhibitionPanel.Entry(exhibition.id(), exhibition.title(),
        exhibition.description(), exhibition.paintings().size(),
        exhibition.votes().size(), exhibition.published());
  }

  /**
   * Shared by both detail-style renders when their target is missing, unresolvable or not visible.
   */
  private static Panel unavailable(PanelContext ctx) {
    return Panel.page(ctx.text("exhibitions.title"))
        .child(Ui.text(ctx.text("exhibitions.result-denied")));
  }

  /**
   * Base gate for every panel and action: the owning plugin must be enabled and the player online
   * with vystormgallery.use.
   */
  private boolean allowed(Player player) {
    return plugin.owner.isEnabled() && player.isOnline()
        && player.hasPermission("vystormgallery.use");
  }

  /**
   * Returns true when handled here, including a denial with its message. False comes only from
   * open, when the panel reports NONE or throws.
   */
  boolean openMotifs(Player player, Painting painting, int chestPage) {
    if (!allowed(player)
        || plugin.panelPainting(player, painting.getUniqueId()) == null) {
      plugin.lang().send(player, "denied");
      return true;
    }
    // Panel state is kept when the same painting is reopened but forgotten when the painting
    // changes, so state from an earlier painting is not reused.
    var old = paintings.put(player.getUniqueId(), new Target(painting.getUniqueId(), chestPage));
    if (old == null || !old.id().equals(painting.getUniqueId())) {
      motifs.forget(player.getUniqueId());
    }
    return open(player, "motifs");
  }

  boolean openExhibitions(Player player, UUID exhibition, int chestPage) {
    // Unlike openMotifs, a failed base check returns true without sending a message.
    if (!allowed(player)) return true;
    // A null exhibition opens the browser and records the chest page its fallback should use.
    if (exhibition == null) {
      browserPages.put(player.getUniqueId(), chestPage);
      return open(player, "exhibitions");
    }
    // This check also requires that the exhibition exists and is visible to the player.
    if (!exhibitionActions.allowed(player, exhibition)) {
      plugin.lang().send(player, "exhibitions.result-denied");
      return true;
    }
    var old = shows.put(player.getUniqueId(),
        new Target(exhibition, chestPage));
    if (old == null || !old.id().equals(exhibition)) {
      detail.forget(player.getUniqueId());
    }
    return open(player, "exhibition");
  }

  /**
   * Both a NONE result and any runtime failure give false; the failure is logged only at fine
   * level.
   */
  private boolean open(Player player, String panel) {
    try {
      return panels.open(player, panel) != PanelOpenResult.NONE;
    } catch (RuntimeException failure) {
      plugin.owner.getLogger().fine(
          "Panel unavailable; opening chest: " + failure);
      return false;
    }
  }

  /**
   * Reopens the chest menu at the recorded page only if the recorded painting still resolves;
   * otherwise nothing opens.
   */
  private void motifFallback(Player player) {
    var target = paintings.get(player.getUniqueId());
    var painting = target == null ? null
        : plugin.panelPainting(player, target.id());
    if (painting != null) {
      plugin.openChestMenu(player, painting, target.chestPage());
    }
  }

  /**
   * Reopens the chest view of the recorded exhibition at its recorded page; with no target nothing
   * opens.
   */
  private void exhibitionFallback(Player player) {
    var target = shows.get(player.getUniqueId());
    if (target != null) {
      exhibitions.openChest(player, target.id(), target.chestPage());
    }
  }

  /**
   * resetBrowser forgets the browser's state for the player, while resetMotifs only moves the
   * motif panel back to its first page.
   */
  void resetBrowser(Player p) {
    browser.forget(p.getUniqueId());
  }
  void resetMotifs(Player p) { motifs.firstPage(p.getUniqueId()); }

  /**
   * Clears one player's entries from all three maps and from all three panel views.
   */
  void forget(UUID player) {
    paintings.remove(player);
    shows.remove(player);
    browserPages.remove(player);
    motifs.forget(player);
    browser.forget(player);
    detail.forget(player);
  }

  /**
   * Release failures are logged and swallowed so the maps are still cleared; register also calls
   * this when registration fails.
   */
  void close() {
    try {
      core.gui().panels().release(plugin.owner);
    } catch (RuntimeException failure) {
      plugin.owner.getLogger().fine("Panel cleanup: " + failure);
    }
    paintings.clear();
    shows.clear();
    browserPages.clear();
  }

  private Result denied(Player p) {
    return Result.error(plugin.lang().plain(p, "denied"));
  }

  /**
   * The message key is exhibitions.result- plus the lower-cased result name, so SAVED gives
   * exhibitions.result-saved, with the per-owner and per-exhibition limits as placeholders. Only
   * SAVED counts as success.
   */
  private Result result(Player p, ExhibitionStore.Result outcome) {
    var message = plugin.lang().plain(p,
        "exhibitions.result-" + outcome.name().toLowerCase(Locale.ROOT),
        "exhibitions", Integer.toString(store.maxPerOwner()),
        "paintings", Integer.toString(store.maxPaintings()));
    return outcome == ExhibitionStore.Result.SAVED
        ? Result.ok(message) : Result.error(message);
  }

  /**
   * Motif callbacks. Most first check allowed, which also requires panelPainting to resolve the
   * id for this player. Several confirm their outcome by reading the state back after the
   * change.
   */
  final MotifPanel.Actions motifActions = new MotifPanel.Actions() {
    @Override
    public void hub(Player p) {
      plugin.hub(p);
    }

    @Override
    public boolean filtered(Player p) {
      return plugin.motifFilter.active(p);
    }

    @Override public void filter(Player p, UUID id) {
      plugin.filterMotifs(p, id);
    }

    @Override public String slideshowStatus(Player p, UUID id) {
      var painting = plugin.panelPainting(p, id);
      return painting == null ? "" : plugin.slideshow().status(p, painting);
    }

    @Override public boolean allowed(Player p, UUID id) {
      return GalleryPanels.this.allowed(p)
          && plugin.panelPainting(p, id) != null;
    }
    // Returns the Art only when the key parses, names a known Art and plugin.offered accepts it
    // for this painting; choose and favourite reject keys that fail this.
    private Art offered(Player p, UUID id, String key) {
      if (!allowed(p, id)) return null;
      var parsed = NamespacedKey.fromString(key);
      var art = parsed == null ? null : GalleryPlugin.arts().get(parsed);
      return art != null && plugin.offered(plugin.panelPainting(p, id), art)
          ? art : null;
    }
    // A null message key from change counts as a denial; otherwise changed picks ok or error with
    // the same message.
    @Override public Result playlist(Player p, UUID id, String action, String key) {
      if (!allowed(p, id) || !plugin.playlistsAvailable(p)) return denied(p);
      var outcome = plugin.playlist().change(p, plugin.panelPainting(p, id), action, key);
      if (outcome.key() == null) return denied(p);
      var message = plugin.lang().plain(p, outcome.key(), outcome.placeholders());
      return outcome.changed() ? Result.ok(message) : Result.error(message);
    }
    @Override public void random(Player p, UUID id) {
      var painting = allowed(p, id) ? plugin.panelPainting(p, id) : null;
      if (painting == null) plugin.lang().send(p, "denied");
      else plugin.random(p, painting);
    }
    @Override public void undo(Player p, UUID id) {
      var painting = allowed(p, id) && plugin.undoAvailable()
          ? plugin.panelPainting(p, id) : null;
      if (painting == null) plugin.lang().send(p, "denied");
      else plugin.undo(p, painting);
    }
    @Override public void choose(Player p, UUID id, String key) {
      if (offered(p, id, key) == null) plugin.lang().send(p, "denied");
      else plugin.choose(p, id, key);
    }
    // The favourite is toggled only when its state differs from wanted, then read back. If it is
    // still not as wanted, the toggle was refused and favourite-full is returned. Asking for the
    // state already held succeeds without toggling.
    @Override public Result favourite(Player p, UUID id, String key, boolean wanted) {
      if (!plugin.favouritesEnabled() || offered(p, id, key) == null) {
        return denied(p);
      }
      if (plugin.favourites(p).contains(key) != wanted) {
        plugin.toggleFavourite(p, key);
      }
      return plugin.favourites(p).contains(key) == wanted ? Result.ok()
          : Result.error(plugin.lang().plain(p, "favourite-full",
              "max", GalleryPlugin.MAX_FAVOURITES));
    }
    @Override public Result lock(Player p, UUID id, boolean wanted) {
      if (!allowed(p, id) || !plugin.lock().enabled()
          || !p.hasPermission("vystormgallery.lock")) return denied(p);
      var painting = plugin.panelPainting(p, id);
      if (!plugin.lock().canEdit(p, painting)) return denied(p);
      // A painting counts as locked when an owner is recorded. If that already matches wanted the
      // call succeeds without toggling; otherwise the boolean from toggle decides.
      return (plugin.lock().owner(painting) != null) == wanted
          ? Result.ok() : plugin.lock().toggle(p, painting)
              ? Result.ok() : Result.error("");
    }
    @Override public Result slideshow(Player p, UUID id, boolean wanted) {
      if (!allowed(p, id) || !plugin.slideshowEnabled()
          || !p.hasPermission("vystormgallery.slideshow")) return denied(p);
      var painting = plugin.panelPainting(p, id);
      if (!plugin.lock().canEdit(p, painting)) return denied(p);
      // Running means seconds above 0. click is called only when that differs from wanted, and the
      // state is read again to confirm.
      if ((plugin.slideshow().seconds(painting) > 0) != wanted) {
        plugin.slideshow().click(p, painting, false);
      }
      return plugin.slideshow().seconds(painting) > 0 == wanted
          ? Result.ok() : denied(p);
    }
    @Override public Result interval(Player p, UUID id) {
      if (!allowed(p, id) || !plugin.slideshowEnabled()
          || !p.hasPermission("vystormgallery.slideshow")) return denied(p);
      var painting = plugin.panelPainting(p, id);
      if (!plugin.lock().canEdit(p, painting)) return denied(p);
      // The expected value is nextInterval of the running seconds, or of the stored interval when
      // stopped. After click with true, the result is ok only if seconds now equals it.
      var current = plugin.slideshow().seconds(painting);
      var expected = plugin.slideshow().nextInterval(
          current > 0 ? current : plugin.slideshow().interval(painting));
      plugin.slideshow().click(p, painting, true);
      return plugin.slideshow().seconds(painting) == expected
          ? Result.ok() : denied(p);
    }
    @Override public Result seconds(Player p, UUID id, int seconds) {
      if (!allowed(p, id) || !plugin.slideshowEnabled()
          || !p.hasPermission("vystormgallery.slideshow")) return denied(p);
      var painting = plugin.panelPainting(p, id);
      // This needs a running slideshow. The request is clamped to the min–max range (for example 3
      // with a range of 5 to 600 becomes 5), sent through the slideshow command, then checked by
      // reading seconds back.
      if (!plugin.lock().canEdit(p, painting)
          || plugin.slideshow().seconds(painting) == 0) return denied(p);
      var bounded = Math.clamp(seconds,
          plugin.slideshow().minSeconds(), plugin.slideshow().maxSeconds());
      plugin.slideshow().command(p, painting,
          Integer.toString(bounded), "vgallery");
      return plugin.slideshow().seconds(painting) == bounded
          ? Result.ok() : denied(p);
    }
  };

  /**
   * Exhibition callbacks; a null exhibition id refers to the list as a whole rather than one
   * exhibition.
   */
  final ExhibitionPanel.Actions exhibitionActions = new ExhibitionPanel.Actions() {
    @Override public void caption(Player p, UUID exhibition, UUID entity, int index) {
      exhibitions.editCaption(p, exhibition, entity, index);
    }
    @Override public boolean touring(Player p) { return plugin.tours().touring(p); }
    @Override public void stop(Player p) { plugin.tours().stop(p); }
    @Override public boolean filtered(Player p) { return exhibitions.filter.active(p); }
    @Override public void filter(Player p) { exhibitions.filter(p); }
    // A null id passes once base access holds; any other id must name an existing exhibition
    // visible to the player.
    @Override
    public boolean allowed(Player p, UUID id) {
      if (!GalleryPanels.this.allowed(p)) return false;
      var exhibition = id == null ? null : store.get(id);
      return id == null || exhibition != null && exhibition.visible(p.getUniqueId());
    }
    @Override public Result change(Player p, UUID id, String action, String value) {
      if (!allowed(p, id)) return GalleryPanels.this.denied(p);
      var player = p.getUniqueId();
      // create is the only action accepted with a null id.
      if (action.equals("create") && id == null) {
        return result(p, store.create(player, value));
      }
      var entry = id == null ? null : store.get(id);
      if (entry == null) return GalleryPanels.this.denied(p);
      // Votes are refused on the player's own or unpublished exhibitions. If the player's vote
      // already matches the wanted boolean, SAVED is returned without calling store.vote, so vote
      // runs only to flip it.
      if (action.equals("vote")) {
        return entry.owner().equals(player) || !entry.published()
            ? GalleryPanels.this.denied(p)
            : result(p, entry.votes().contains(player)
                == Boolean.parseBoolean(value) ? ExhibitionStore.Result.SAVED
                : store.vote(player, id));
      }
      // All remaining actions are limited to the exhibition's owner.
      if (!entry.owner().equals(player)) return GalleryPanels.this.denied(p);
      var outcome = switch (action) {
        case "title", "description" -> store.describe(player, id, value,
            action.equals("title"));
        case "publish" -> store.publish(player, id, Boolean.parseBoolean(value));
        case "delete" -> store.delete(player, id);
        case "add" -> exhibitions.addPainting(p, id);
        // remove matches the painting by the string form of its entity id; no match yields
        // MISSING.
        case "remove" -> {
          var ref = entry.paintings().stream()
              .filter(candidate -> candidate.entity().toString().equals(value))
              .findFirst().orElse(null);
          yield ref == null ? ExhibitionStore.Result.MISSING
              : store.painting(player, id, ref, false);
        }
        // An unknown action maps to INVALID and is reported through result like any other outcome.
        default -> ExhibitionStore.Result.INVALID;
      };
      return result(p, outcome);
    }
    // Opens the chest list or the exhibition's chest view, always at page 0.
    @Override public void open(Player p, UUID id) {
      if (!allowed(p, id)) plugin.lang().send(p, "denied");
      else if (id == null) {
        exhibitions.list(p, 0);
      } else {
        exhibitions.open(p, id, 0);
      }
    }
    // Tours start only for a specific exhibition; a null id or failed access does nothing and
    // sends no message.
    @Override public void tour(Player p, UUID id) {
      if (id != null && allowed(p, id)) plugin.tours().start(p, id);
    }
  };
}
