/*
 * Turns player input into pen strokes on artworks backed by maps. A loop that runs every tick
 * pushes changed canvas regions to the map renderers, and a slower timer autosaves and announces
 * finished writes. Each player gets a Painter, created on first use, that holds the brush, the pen
 * and the throttle timestamps. Players with live work sit in the active set, and the one-tick
 * ticker runs only while that set is non-empty. Refusal checks (feature, permission, ban,
 * ownership, lock, region flag) run before any stroke. Moderation, crafting and frame protection
 * guard artworks from other players, and the store's writes run on one daemon thread that
 * disable() drains.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/** Wiring, tick loop and persistence for the artwork system. */
final class PaintFeature implements Listener {
    /**
     * PAINT gates painting, creating and reporting. UNLIMITED is passed to the store when a canvas
     * is created. MODERATE marks moderators.
     */
    static final String PAINT = "vystormgallery.paint";
    static final String UNLIMITED = "vystormgallery.paint.unlimited";
    static final String MODERATE = "vystormgallery.paint.moderate";

    /**
     * Counted in now() units of 50 ms, so 40 is 2 s: how long a painter with the pen up stays in
     * the active set before a final forced flush drops them.
     */
    static final int IDLE = 40;

    private final GalleryPlugin plugin;
    private final API core;
    private final Lang lang;

    final ArtworkStore store;
    final ArtworkMaps maps;
    final PaintItems items;
    final PaintMenus menus;
    /**
     * One daemon thread, handed to the store at construction and shut down and awaited in
     * disable().
     */
    private final ExecutorService writer;
    /**
     * Key under which the brush's encoded settings live in each player's persistent data. It is
     * read when a Painter is created and written on quit and on disable.
     */
    private final org.bukkit.NamespacedKey brushPreferences;

    /** Per-player painting state: brush, pen, cached frames and timing. */
    final class Painter {
        final UUID id;
        final PaintBrush brush = new PaintBrush();
        EaselPen pen;
        /**
         * Unlike the other timestamps, this one is in raw nanoseconds. Long.MIN_VALUE means never,
         * so the first click always passes elapsed().
         */
        long lastInputNanos = Long.MIN_VALUE;
        long lastActive;
        /**
         * A dirty region sets sendPending. The map then goes to the player at most once every
         * previewTicks, unless a flush is forced.
         */
        long lastSent = Long.MIN_VALUE;
        long statusAt = Long.MIN_VALUE;
        long refusedAt = Long.MIN_VALUE;
        boolean sendPending;
        /**
         * Nearby frames holding this player's own artworks, refreshed by look() and stamped with
         * framesAt.
         */
        List<ItemFrame> frames = List.of();
        long lastMiss = Long.MIN_VALUE;
        long framesAt = Long.MIN_VALUE;
        long reportedAt = Long.MIN_VALUE;
        /**
         * The artwork painted last. flush() and the tool menu use it once the pen is up.
         */
        Artwork current;
        /**
         * Frame location where the region flag last allowed painting. tickPainters re-checks the
         * flag only when the aimed frame moves away from it.
         */
        Location strokeLocation;

        Painter(UUID id) {
            this.id = id;
            // holdTicks is read here at construction, so load() rebuilds every pen when that
            // setting changes.
            this.pen = new EaselPen(brush, 4, holdTicks);
        }
    }

    /**
     * Result of look(): the nearest own artwork aimed at, its frame, and the pixel index from
     * EaselRay.pixel. Misses (-1) never become a Hit.
     */
    record Hit(Artwork artwork, ItemFrame frame, int point) {}

    /**
     * Holds one state per player UUID, created by painter() and removed only on quit or disable.
     */
    private final Map<UUID, Painter> painters = new HashMap<>();
    /** Crafters whose craft result was emptied for an artwork; the refusal is
        announced once per blocked stretch. */
    private final Set<UUID> blockedRecipes = new HashSet<>();
    /**
     * Players the ticker services. It keeps insertion order and is always iterated through a copy,
     * because tickPainters and endAll remove entries while looping.
     */
    private final Set<UUID> active = new LinkedHashSet<>();
    private TaskGroup tasks;
    /**
     * Looks up players by UUID for the tick, flush and save paths. Being a plain field, it can be
     * replaced.
     */
    java.util.function.Function<UUID, Player> online = Bukkit::getPlayer;
    /**
     * Non-null only while the one-tick loop is scheduled. activate() starts it for the first
     * active player, and stopTicker() cancels it.
     */
    private BukkitTask ticker;
    /**
     * In now() ticks. The 100-tick timer and the per-tick loop share it, so an autosave by either
     * one restarts the other's countdown.
     */
    private long lastAutosave = now();
    PaintPanels panels;
    PaintScreen screen;

    /**
     * These defaults match load()'s fallbacks when the painting section is absent. The tick values
     * count 50 ms units, so autosaveTicks 600 is 30 s.
     */
    private double reach = 5.0;
    private int holdTicks = 6;
    private int previewTicks = 2;
    private int autosaveTicks = 600;

    PaintFeature(GalleryPlugin plugin, API core, Lang lang) {
        this.plugin = plugin;
        this.core = core;
        this.lang = lang;
        this.brushPreferences = new org.bukkit.NamespacedKey(plugin.owner, "artist-brush");
        // A daemon thread cannot keep the JVM alive at shutdown. The name makes the thread
        // recognisable in thread dumps.
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VystormGallery artwork writer");
            thread.setDaemon(true);
            return thread;
        });
        this.store = new ArtworkStore(
                plugin.owner.getDataFolder().toPath(), plugin.owner.getLogger(),
                core.data().files(), writer);
        // The maps receive method references, so they read the current permission and approval
        // config on every call rather than a copied value.
        this.maps = new ArtworkMaps(store, this::moderator, this::approval);
        this.items = new PaintItems(plugin.owner, core.compat().platform(), lang);
        this.menus = new PaintMenus(plugin, core, this);
    }

    boolean on() {
        return GalleryPlugin.enabled(plugin, Feature.PAINTING);
    }

    /**
     * Read from the config on every call, so a reload applies at once. A missing key means
     * approval is off.
     */
    boolean approval() {
        return plugin.owner.getConfig().getBoolean(Feature.PAINT_APPROVAL.path, false);
    }

    boolean reports() {
        return GalleryPlugin.enabled(plugin, Feature.PAINT_REPORTS);
    }

    boolean protectFrames() {
        return GalleryPlugin.enabled(plugin, Feature.PAINT_PROTECT);
    }

    boolean screenEditor() {
        return GalleryPlugin.enabled(plugin, Feature.PAINT_SCREEN);
    }

    boolean moderator(Player player) {
        // A null player is never a moderator.
        return player != null && player.hasPermission(MODERATE);
    }

    /** Moderation also from the console or a command block. */
    boolean moderator(org.bukkit.command.CommandSender sender) {
        // Any sender that is not a player passes without a permission check.
        return !(sender instanceof Player) || sender.hasPermission(MODERATE);
    }

    Lang lang() {
        return lang;
    }

    GalleryPlugin plugin() {
        return plugin;
    }

    void load(ConfigurationSection config) {
        // A missing config or missing painting section yields the default for every value below.
        ConfigurationSection p = config == null ? null : config.getConfigurationSection("painting");
        store.limits(p == null ? 5 : p.getInt("max-per-player", 5),
                p == null ? 2000 : p.getInt("max-total", 2000));
        double r = p == null ? 5.0 : p.getDouble("easel.reach", 5.0);
        // Out-of-range values are clamped: reach 12 becomes 8 and 1 becomes 2. NaN or infinity
        // fall back to 5.
        reach = Double.isFinite(r) ? Math.clamp(r, 2.0, 8.0) : 5.0;
        holdTicks = p == null ? 6 : Math.clamp(p.getInt("easel.hold-ticks", 6), 5, 20);
        previewTicks = p == null ? 2 : Math.clamp(p.getInt("easel.preview-ticks", 2), 1, 20);
        // Seconds become ticks: 30 s gives 600. A value of 1 clamps to 5 s, which is 100 ticks.
        autosaveTicks = (p == null ? 30 : Math.clamp(p.getInt("autosave-seconds", 30), 5, 600)) * 20;
        // Every running stroke ends and each pen is rebuilt so the new holdTicks applies. Brush
        // settings carry over unchanged.
        for (Painter painter : painters.values()) {
            painter.pen.end();
            painter.pen = new EaselPen(painter.brush, 4, holdTicks);
        }
        // Turning the feature off ends and flushes all strokes and stops the ticker.
        if (!on()) {
            endAll();
        }
        // Renderers of unapproved artworks are reattached after every load of the settings.
        for (Artwork artwork : store.all()) {
            if (!artwork.approved) {
                maps.reattach(artwork);
            }
        }
    }

    void enable(EventStages stages) {
        // The palette comes from the server's map colours and is handed to the store before
        // load().
        store.palette(serverPalette());
        store.load();
        // A failed read leaves the store read-only. refusal() then answers every paint attempt
        // with paint.result-unavailable.
        if (store.readOnly()) {
            plugin.owner.getLogger().warning("Painting: artworks.yml could not be read; "
                    + "artworks are read-only until repaired and reloaded.");
        }
        tasks = core.tasks().of(plugin.owner, "gallery-paint");
        // Runs every 100 ticks (5 s): it autosaves when the autosave gap has passed, then
        // announces artworks whose writes have finished.
        tasks.timer(100L, 100L, () -> {
            if (elapsed(now(), lastAutosave, autosaveTicks)) {
                lastAutosave = now();
                store.saveAll();
            }
            // Drains every completed save into a set, so an artwork saved several times is
            // announced once.
            Set<UUID> saved = new HashSet<>();
            UUID id;
            while ((id = store.nextSaved()) != null) saved.add(id);
            for (UUID art : saved) {
                Artwork artwork = store.get(art);
                // An announcement is made only when the written revision is the current one,
                // nothing is unsaved and no index write is pending. A stroke made after the write
                // keeps it quiet.
                if (artwork == null || artwork.unsaved || artwork.persistedRevision != artwork.revision || store.indexPending()) continue;
                Player artist = online.apply(artwork.artist);
                Painter painter = painters.get(artwork.artist);
                // Players in the middle of a stroke are not interrupted with the saved notice.
                if (artist != null && (painter == null || !painter.pen.down())) {
                    actionBar(artist, lang.component(artist, "paint.result-saved")
                            .append(Component.text(" \u00b7 " + artwork.name)));
                }
            }
        });
        // The @EventHandler methods here and in menus register with Bukkit directly. The other
        // handlers go through the staged regulator below.
        plugin.owner.getServer().getPluginManager().registerEvents(this, plugin.owner);
        plugin.owner.getServer().getPluginManager().registerEvents(menus, plugin.owner);
        stages.handle(plugin.owner, PlayerInteractEntityEvent.class, EventStage.ACT, true, this::onFrameClick);
        stages.handle(plugin.owner, PlayerInteractEvent.class, EventStage.ACT, true, this::onInteract);
        // PROTECT-stage handlers guard artwork frames, crafting and cartography. ACT-stage
        // handlers turn clicks and hits into strokes.
        stages.handle(plugin.owner, EntityDamageEvent.class, EventStage.PROTECT, this::protectFrame);
        stages.handle(plugin.owner, PlayerInteractEntityEvent.class, EventStage.PROTECT, this::protectRotation);
        stages.handle(plugin.owner, EntityDamageEvent.class, EventStage.ACT, this::onFrameHit);
        stages.handle(plugin.owner, HangingBreakEvent.class, EventStage.PROTECT, this::protectBreak);
        stages.handle(plugin.owner, CraftItemEvent.class, EventStage.PROTECT, this::onCraft);
        stages.handle(plugin.owner, InventoryClickEvent.class, EventStage.PROTECT, this::onCartography);
        ModernHooks.crafter(plugin.owner, this);
        // Renderers attach only after the store has loaded, so every known artwork is found.
        maps.attachAll();
        int artworks = store.all().size();
        if (artworks > 0) {
            plugin.owner.getLogger().info("Painting: " + artworks + " artworks, "
                    + "renderers attached to their maps.");
        }
    }

    void disable() {
        // Order matters. Strokes end and flush first, then the store saves, then the writer stops
        // and gets up to 10 s to finish its queued work before the task group closes.
        endAll();
        store.saveAll();
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.owner.getLogger().warning("Painting: artwork files still being written after 10 s.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
        if (tasks != null) {
            tasks.close();
        }
        // Brush settings are written back for players still online before all state is cleared.
        painters.forEach((id, state) -> {
            Player player = online.apply(id);
            if (player != null) saveBrush(player, state);
        });
        painters.clear();
        active.clear();
    }

    /** The server's map colours as RGB values. */
    private static PaintPalette serverPalette() {
        // Asks MapPalette for the colour of each index, cast to a byte, and stores its ARGB int.
        return PaintPalette.of(index -> {
            return org.bukkit.map.MapPalette.getColor((byte) index).getRGB();
        });
    }

    /** Monotonic time in 50 ms ticks. */
    static long now() {
        // One unit is 50 ms, one server tick at 20 TPS, so 20 units make a second. Because it is
        // based on nanoTime, it does not follow changes of the wall clock.
        return System.nanoTime() / 50_000_000L;
    }

    static boolean elapsed(long now, long since, long gap) {
        // Long.MIN_VALUE marks "never" and always counts as elapsed. For example, now 1000, since
        // 990 and gap 20 give 10 < 20, which is false, while since 980 gives true. Callers pass
        // either ticks or raw nanoseconds, as long as all three values share the unit.
        return since == Long.MIN_VALUE || now - since >= gap;
    }

    Painter painter(Player player) {
        // State is created on first use, with the brush restored from the player's stored
        // preferences. When nothing was stored, restore receives null.
        return painters.computeIfAbsent(player.getUniqueId(), id -> {
            Painter state = new Painter(id);
            state.brush.restore(player.getPersistentDataContainer().get(brushPreferences,
                    org.bukkit.persistence.PersistentDataType.STRING));
            return state;
        });
    }

    private void activate(Painter painter) {
        // Every activation refreshes lastActive. A ticker is scheduled only when the player is
        // newly added and none is running, so one loop serves all painters.
        painter.lastActive = now();
        if (active.add(painter.id) && ticker == null) {
            ticker = tasks.timer(1L, 1L, this::tickPainters);
        }
    }

    private void endAll() {
        // Pens end before flushing, so flush() targets each painter's current artwork. Each active
        // online player then gets a forced send of whatever is still pending.
        for (Painter painter : painters.values()) painter.pen.end();
        for (UUID id : List.copyOf(active)) {
            Player player = online.apply(id);
            Painter painter = painters.get(id);
            if (player != null && painter != null) flush(player, painter, true);
        }
        active.clear();
        stopTicker();
    }

    private void stopTicker() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /** Flushes pending strokes of the active players once per tick. */
    void tickPainters() {
        long now = now();
        for (UUID id : List.copyOf(active)) {
            Player player = online.apply(id);
            Painter painter = painters.get(id);
            // An offline player, missing state, or the feature turning off drops the player from
            // the loop and ends the pen.
            if (player == null || painter == null || !on()) {
                active.remove(id);
                if (painter != null) painter.pen.end();
                continue;
            }
            if (painter.pen.down()) {
                // Switching away from the brush ends the stroke.
                if (!items.isBrush(player.getInventory().getItemInMainHand())) {
                    painter.pen.end();
                } else {
                    // While the pen is down, the ray accepts only the artwork the stroke started
                    // on, so a stroke cannot jump to a neighbouring canvas.
                    Hit hit = look(player, painter, (Artwork) painter.pen.target());
                    if (hit != null) {
                        Location spot = hit.frame().getLocation();
                        // The region flag is re-checked only when the aimed frame differs from the
                        // last allowed location. Moving onto a denied frame ends the stroke.
                        if (!spot.equals(painter.strokeLocation)
                                && !plugin.flags.allowed(GalleryFlags.Key.PAINT_ARTWORKS, player, spot)) {
                            painter.pen.end();
                        } else {
                            painter.strokeLocation = spot;
                        }
                    }
                    // A miss feeds -1, so the pen still advances its timing without a point.
                    painter.pen.tick(now, hit == null ? EaselPen.NONE : hit.point());
                }
            }
            // Every tick gets a rate-limited flush. A forced one follows only when the player goes
            // idle.
            flush(player, painter, false);
            // For example, if the pen lifts at tick 1000, lastActive stays 1000. At tick 1041 the
            // gap of 41 exceeds IDLE, and the player leaves the loop with a forced send.
            if (painter.pen.down()) {
                painter.lastActive = now;
            } else if (now - painter.lastActive > IDLE) {
                active.remove(id);
                flush(player, painter, true);
            }
        }
        // The fast loop autosaves too, using the same lastAutosave as the 100-tick timer.
        if (now - lastAutosave >= autosaveTicks) {
            lastAutosave = now;
            store.saveAll();
        }
        // With nobody left, the ticker stops and everything is saved once. The next activate()
        // restarts it.
        if (active.isEmpty()) {
            stopTicker();
            store.saveAll();
        }
    }

    void flush(Player player, Painter painter, boolean force) {
        // The target is the pen's artwork while drawing and otherwise the one painted last. With
        // neither, nothing happens.
        Artwork artwork = painter.pen.down() ? (Artwork) painter.pen.target() : painter.current;
        if (artwork == null) return;
        // Canvases that are not loaded are skipped.
        if (artwork.loaded()) {
            // takeDirty hands back the changed rectangle, or null when nothing changed. The edit
            // rules in changed() run before the region reaches the renderers.
            int[] rect = artwork.canvas().takeDirty();
            if (rect != null) {
                changed(artwork, player);
                maps.push(artwork, rect);
                painter.sendPending = true;
            }
        }
        long now = now();
        // Sending is throttled. With previewTicks 2, a continuous stroke reaches the player at
        // most every 100 ms, while force sends at once. sendPending carries a skipped send over to
        // the next tick.
        if (painter.sendPending && (force || elapsed(now, painter.lastSent, previewTicks))) {
            maps.send(player, artwork);
            painter.lastSent = now;
            painter.sendPending = false;
        }
    }

    private void changed(Artwork artwork, Player player) {
        // A stroke after publication drops the published snapshot.
        if (artwork.approved && artwork.publishedSnapshot
                && (!approval() || moderator(player))) {
            artwork.publishedSnapshot = false;
            artwork.publishedPicture = null;
            store.flags(artwork);
        }
        // In approval mode, a non-moderator's edit withdraws both submission and approval, saves
        // the flags and reattaches the renderer.
        if (approval() && (artwork.approved || artwork.submitted) && !moderator(player)) {
            artwork.submitted = false;
            artwork.approved = false;
            store.flags(artwork);
            maps.reattach(artwork);
        }
    }

    private void painting(Painter painter, Artwork artwork) {
        painter.current = artwork;
    }

    /** Aim at one of the player's artworks: nearest hit wins. */
    Hit look(Player player, Painter painter, Artwork only) {
        long now = now();
        // The frame list is rebuilt at most once per second (20 ticks), or sooner when any cached
        // frame has become invalid.
        if (elapsed(now, painter.framesAt, 20) || painter.frames.stream().anyMatch(f -> !f.isValid())) {
            painter.frames = frames(player);
            painter.framesAt = now;
        }
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection();
        Hit best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ItemFrame frame : painter.frames) {
            // Frames removed since caching, or in another world than the eye, are skipped.
            if (!frame.isValid() || !frame.getWorld().equals(eye.getWorld())) continue;
            Artwork artwork = artwork(frame);
            if (artwork == null || !artwork.artist.equals(player.getUniqueId())) continue;
            // The comparison is by identity: during a stroke only the pen's own artwork object
            // counts.
            if (only != null && artwork != only) continue;
            EaselRay.Frame geometry = geometry(frame);
            int point = EaselRay.pixel(eye.getX(), eye.getY(), eye.getZ(),
                    dir.getX(), dir.getY(), dir.getZ(), geometry, reach);
            if (point == EaselPen.NONE) continue;
            // The nearest hit wins, judged by the squared distance from the eye to the frame
            // location, which needs no square root. Reach itself is enforced inside
            // EaselRay.pixel.
            double distance = frame.getLocation().distanceSquared(eye);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Hit(artwork, frame, point);
            }
        }
        return best;
    }

    private List<ItemFrame> frames(Player player) {
        // Scans a cube one block past reach in each direction (6 blocks at reach 5) and keeps only
        // frames showing the player's own artworks.
        double r = reach + 1;
        List<ItemFrame> found = new ArrayList<>();
        for (org.bukkit.entity.Entity entity : player.getNearbyEntities(r, r, r)) {
            if (entity instanceof ItemFrame frame) {
                Artwork artwork = artwork(frame);
                if (artwork != null && artwork.artist.equals(player.getUniqueId())) found.add(frame);
            }
        }
        return found;
    }

    static EaselRay.Frame geometry(ItemFrame frame) {
        Location spot = frame.getLocation();
        // Builds the ray geometry from the frame's block coordinates, facing name, rotation
        // ordinal and whether the frame is invisible.
        return new EaselRay.Frame(spot.getBlockX(), spot.getBlockY(), spot.getBlockZ(),
                EaselRay.Face.of(frame.getFacing().name()),
                frame.getRotation().ordinal(), !frame.isVisible());
    }

    Artwork artwork(ItemFrame frame) {
        // Items without a map id (mapId below zero) give null, as do map ids the store does not
        // know.
        int id = PaintItems.mapId(frame.getItem());
        return id < 0 ? null : store.byMap(id);
    }

    Artwork artwork(org.bukkit.inventory.ItemStack item) {
        int id = PaintItems.mapId(item);
        return id < 0 ? null : store.byMap(id);
    }

    /** Why this player may not paint on this artwork, or null. */
    String refusal(Player player, Artwork artwork) {
        // Checks run in a fixed order, and the first failure's message key is returned. Feature,
        // permission, read-only store and ban come before any look at the artwork.
        if (!on()) return "feature-off";
        if (!player.hasPermission(PAINT)) return "denied";
        if (store.readOnly()) {
            return "paint.result-unavailable";
        }
        if (store.ban(player.getUniqueId()) != null) return "paint.banned";
        // The identity check turns away an object the store has since replaced or deleted.
        if (artwork == null || store.get(artwork.id) != artwork) return "paint.look-at-artwork";
        if (!artwork.artist.equals(player.getUniqueId())) return "paint.not-yours";
        if (artwork.hidden) return "paint.hidden";
        if (artwork.locked) return "paint.locked";
        // Pixels are loaded before the published snapshot is taken from them below.
        store.pixels(artwork);
        // An approved artwork gets its published snapshot before it may change.
        if (approval() && artwork.approved && !artwork.publishedSnapshot
                && !store.publishPixels(artwork)) {
            return "paint.result-unavailable";
        }
        if (artwork.keepFile) return "paint.result-unavailable";
        return null;
    }

    private void refuse(Player player, Painter painter, String key) {
        long now = now();
        // At most one refusal message per second (20 ticks). A failure to build or show it is
        // logged at FINE and never reaches the event handler.
        if (!elapsed(now, painter.refusedAt, 20)) return;
        painter.refusedAt = now;
        ArtworkStore.Ban ban = store.ban(player.getUniqueId());
        try {
            actionBar(player, lang.component(player, key, "reason",
                    ban != null && !ban.reason().isEmpty() ? ban.reason() : "-"));
        } catch (RuntimeException failure) {
            plugin.owner.getLogger().log(java.util.logging.Level.FINE, "Refusal not shown", failure);
        }
    }

    private void actionBar(Player player, Component line) {
        try {
            // A failure to send the action bar is logged at FINE and swallowed, so event handlers
            // always continue.
            core.compat().platform().sendActionBar(player, line);
        } catch (RuntimeException failure) {
            plugin.owner.getLogger().log(java.util.logging.Level.FINE, "Action bar not sent", failure);
        }
    }

    /**
     * Right click with the brush: stroke on the artwork you are aiming at,
     * sneak-right click opens the tool menu. Shared by the interact handlers.
     */
    boolean rightClick(Player player, org.bukkit.event.Cancellable event) {
        Painter painter = painter(player);
        long nanos = System.nanoTime();
        // Sneaking always cancels the event and claims the click. The menu opens at most every 150
        // ms, any running stroke ends first, and the menu opens on the aimed artwork or else the
        // one painted last.
        if (player.isSneaking()) {
            if (event != null) event.setCancelled(true);
            if (elapsed(nanos, painter.lastInputNanos, 150_000_000L)) {
                painter.lastInputNanos = nanos;
                painter.pen.end();
                Hit hit = look(player, painter, null);
                menus.openTools(player, hit == null ? painter.current : hit.artwork());
            }
            return true;
        }
        // Returning false tells callers nothing was aimed at, so the click may behave as in
        // vanilla. onFrameClick still cancels it.
        Hit hit = look(player, painter, null);
        if (hit == null) {
            // Repeated misses show the hint only after a quiet stretch.
            long tick = now();
            // lastMiss is updated on every miss, so continued misses keep restarting the 200-tick
            // (10 s) wait before the hint shows.
            if (!painter.pen.down() && elapsed(tick, painter.lastMiss, 200)) status(player, painter, true);
            painter.lastMiss = tick;
            return false;
        }
        // Region flags are checked at the frame's location.
        Location spot = hit.frame().getLocation();
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, spot)) {
            painter.pen.end();
            return true; // denied here: no vanilla fallthrough
        }
        // Remembered so tickPainters does not re-check the flag at this same frame on every tick.
        painter.strokeLocation = spot;
        // The event is cancelled only once painting is allowed here. A refusal below still
        // consumes the click.
        if (event != null) event.setCancelled(true);
        painter.lastInputNanos = nanos;
        String refused = refusal(player, hit.artwork());
        if (refused != null) {
            refuse(player, painter, refused);
            return true;
        }
        store.pixels(hit.artwork());
        // Both values are read before press, which may change the pen state and the tool. The
        // picker gesture then shows the tool the brush holds afterwards.
        boolean starting = !painter.pen.down();
        boolean picking = painter.brush.tool() == PaintTool.PICKER;
        painter.pen.press(now(), hit.artwork(), hit.point());
        if (picking) items.gesture(player, player.getInventory().getItemInMainHand(), painter.brush.tool());
        painting(painter, hit.artwork());
        // Puts the player in the tick loop, which drives pen.tick and the flushes from now on.
        activate(painter);
        if (starting) status(player, painter, false);
        flush(player, painter, false);
        return true;
    }

    /** Left click with the brush: a single click of the tool, or undo while sneaking. */
    boolean leftClick(Player player, org.bukkit.event.Cancellable event) {
        Painter painter = painter(player);
        long nanos = System.nanoTime();
        // Throttle the hand swing too, else every real swing paints twice.
        if (!elapsed(nanos, painter.lastInputNanos, 30_000_000L)) {
            if (event != null) event.setCancelled(true);
            return true;
        }
        // A miss returns false without cancelling, so the vanilla action goes ahead.
        Hit hit = look(player, painter, null);
        if (hit == null) return false;
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, hit.frame().getLocation())) {
            painter.pen.end();
            return true; // denied here: no vanilla fallthrough
        }
        if (event != null) event.setCancelled(true);
        painter.lastInputNanos = nanos;
        String refused = refusal(player, hit.artwork());
        if (refused != null) {
            refuse(player, painter, refused);
            return true;
        }
        store.pixels(hit.artwork());
        // Sneaking with a left click undoes on the aimed artwork instead of painting.
        if (player.isSneaking()) {
            editHistory(player, hit.artwork(), true);
            return true;
        }
        // The tool is read before click, because using the picker may switch it.
        PaintTool before = painter.brush.tool();
        painter.pen.click(hit.artwork(), hit.point());
        painting(painter, hit.artwork());
        activate(painter);
        // Shape tools show their description on the action bar after each click.
        if (before.shape()) {
            actionBar(player, lang.component(player, before.key() + "-desc"));
        }
        if (before == PaintTool.PICKER) {
            items.gesture(player, player.getInventory().getItemInMainHand(), painter.brush.tool());
            status(player, painter, false);
        }
        flush(player, painter, false);
        return true;
    }

    void onFrameClick(PlayerInteractEntityEvent event) {
        if (event instanceof ProtectionProbe) return;
        if (!(event.getRightClicked() instanceof ItemFrame frame) || !on()) return;
        Player player = event.getPlayer();
        // A blank map used on an empty frame becomes a new canvas. This happens only while the
        // event is still uncancelled and the frame-map feature is enabled.
        if (!event.isCancelled() && GalleryPlugin.enabled(plugin, Feature.PAINT_FRAME_MAP)) {
            org.bukkit.inventory.EquipmentSlot hand = event.getHand();
            org.bukkit.inventory.ItemStack held = player.getInventory().getItem(hand);
            if (held != null && held.getType() == org.bukkit.Material.MAP
                    && frame.getItem().getType() == org.bukkit.Material.AIR) {
                placeCanvas(event, frame, held);
                return;
            }
        }
        if (!items.isBrush(player.getInventory().getItemInMainHand())) return;
        Artwork artwork = artwork(frame);
        if (artwork == null) return;
        // Other players' artworks are only handled while sneaking.
        if (!artwork.artist.equals(player.getUniqueId()) && !player.isSneaking()) return;
        // Only the main hand paints. An off-hand click stops here.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            if (plugin.flags.allowed(GalleryFlags.Key.PAINT_ARTWORKS, player, frame.getLocation())) {
                // The off hand must not rotate the frame.
                event.setCancelled(true);
            }
            return;
        }
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, frame.getLocation())) {
            painter(player).pen.end(); // a stroke still going on must not land across the fence
            return;
        }
        // On success, rightClick has already cancelled the event itself.
        if (!rightClick(player, event)) {
            event.setCancelled(true); // no rotation when the brush misses
        }
    }

    /** Right clicking an empty item frame with a map places a new painting canvas. */
    private void placeCanvas(PlayerInteractEntityEvent event,
                             ItemFrame frame, org.bukkit.inventory.ItemStack held) {
        Player player = event.getPlayer();
        // Fixed frames and spectators are left to vanilla behaviour.
        if (frame.isFixed() || player.getGameMode() == org.bukkit.GameMode.SPECTATOR) return;
        event.setCancelled(true); // vanilla does not place the map
        org.bukkit.inventory.EquipmentSlot hand = event.getHand();
        // Creation rights, the region flag and general interaction are checked in turn. Any
        // refusal leaves the map in hand and the frame empty.
        if (!mayCreate(player)
                || !plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, frame.getLocation())
                || !plugin.mayInteract(player, frame, hand)) return;
        CreatedCanvas canvas = createCanvas(player, null);
        // null means creation failed, and the player has already been told why.
        if (canvas == null) return;
        frame.setItem(canvas.item());
        // One blank map is consumed outside creative mode. Using the last map empties the slot.
        if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            if (held.getAmount() == 1) {
                player.getInventory().setItem(hand, null);
            } else {
                held.setAmount(held.getAmount() - 1);
                player.getInventory().setItem(hand, held);
            }
        }
        lang.send(player, "paint.created", "name", canvas.artwork().name);
        lang.send(player, "paint.framed-hint");
    }

    /** Main hand carries the brush: clicks become strokes on the aimed artwork. */
    void onInteract(PlayerInteractEvent event) {
        // By operator precedence, this returns when the feature is off, or when item use is denied
        // and the action is not a left click. Denied left clicks still reach leftClick.
        if (!on() || event.useItemInHand() == org.bukkit.event.Event.Result.DENY
                && event.getAction() != org.bukkit.event.block.Action.LEFT_CLICK_BLOCK
                && event.getAction() != org.bukkit.event.block.Action.LEFT_CLICK_AIR) return;
        Player player = event.getPlayer();
        if (!items.isBrush(player.getInventory().getItemInMainHand())) return;
        org.bukkit.event.block.Action action = event.getAction();
        if (event.getHand() == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
            // The painter is only looked up here, never created, so an off-hand click without
            // prior state cancels nothing.
            Painter painter = painters.get(player.getUniqueId());
            Hit hit = painter == null ? null : look(player, painter, null);
            // The off hand is cancelled only where painting is allowed.
            if (hit != null && plugin.flags.allowed(
                    GalleryFlags.Key.PAINT_ARTWORKS, player, hit.frame().getLocation())) {
                event.setCancelled(true);
            }
            return;
        }
        // Other actions, such as physical ones, are ignored.
        if (action == org.bukkit.event.block.Action.RIGHT_CLICK_AIR
                || action == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) rightClick(player, event);
        else if (action == org.bukkit.event.block.Action.LEFT_CLICK_AIR
                || action == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK) leftClick(player, event);
    }

    /** Hitting one's own artwork with the brush counts as a left click. */
    void onFrameHit(EntityDamageEvent damage) {
        if (!(damage instanceof org.bukkit.event.entity.EntityDamageByEntityEvent event)
                || !(event.getEntity() instanceof ItemFrame frame)
                || !(event.getDamager() instanceof Player player) || !on()) return;
        if (!items.isBrush(player.getInventory().getItemInMainHand())) return;
        Artwork artwork = artwork(frame);
        // Only the artist's own canvases turn into clicks. Other artwork frames are left to
        // protectFrame.
        if (artwork == null || !artwork.artist.equals(player.getUniqueId())) return;
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, frame.getLocation())) {
            painter(player).pen.end();
            return;
        }
        event.setCancelled(true); // never break a painting canvas
        // A null event is passed because the damage was already cancelled above. The throttle in
        // leftClick absorbs the other events the same hit fires.
        leftClick(player, null);
    }

    /** Arm swings with the brush also count as left clicks. */
    @EventHandler(priority = org.bukkit.event.EventPriority.NORMAL)
    public void onSwing(org.bukkit.event.player.PlayerAnimationEvent event) {
        if (event.getAnimationType() != org.bukkit.event.player.PlayerAnimationType.ARM_SWING || !on()) return;
        Player player = event.getPlayer();
        // Only players who already have state count, so swinging a brush before any other use
        // creates nothing.
        if (!painters.containsKey(player.getUniqueId())
                || !items.isBrush(player.getInventory().getItemInMainHand())) return;
        leftClick(player, null);
    }

    /** Scrolling while sneaking switches the active tool. */
    @EventHandler(priority = org.bukkit.event.EventPriority.NORMAL, ignoreCancelled = true)
    public void onHeld(org.bukkit.event.player.PlayerItemHeldEvent event) {
        if (!on()) return;
        Player player = event.getPlayer();
        org.bukkit.inventory.ItemStack before = player.getInventory().getItem(event.getPreviousSlot());
        if (player.isSneaking() && items.isBrush(before)) {
            // A direction of 0 means no scroll step was recognised, and the slot change goes
            // ahead.
            int direction = Cycle.scroll(event.getPreviousSlot(), event.getNewSlot());
            if (direction == 0) return;
            // Cancelling keeps the brush in hand while the tool steps forward or back.
            event.setCancelled(true);
            Painter painter = painter(player);
            painter.pen.end();
            painter.brush.tool(painter.brush.tool().step(direction));
            items.gesture(player, before, painter.brush.tool());
            status(player, painter, false);
            return;
        }
        // Switching to the brush shows its tool and the hint.
        if (items.isBrush(player.getInventory().getItem(event.getNewSlot()))) {
            Painter painter = painter(player);
            items.gesture(player, player.getInventory().getItem(event.getNewSlot()), painter.brush.tool());
            // Resetting statusAt lets the hint show at once instead of waiting out its 200-tick
            // throttle.
            painter.statusAt = Long.MIN_VALUE;
            status(player, painter, true);
        }
    }

    private void saveBrush(Player player, Painter painter) {
        // Stores brush.encode() as a string, which painter() reads back through restore on the
        // next creation.
        player.getPersistentDataContainer().set(brushPreferences,
                org.bukkit.persistence.PersistentDataType.STRING, painter.brush.encode());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Clears every piece of per-player state in the feature and its helpers. The brush is
        // saved before the pen ends.
        if (screen != null) screen.forget(id);
        Painter painter = painters.remove(id);
        active.remove(id);
        blockedRecipes.remove(id);
        if (painter != null) {
            saveBrush(event.getPlayer(), painter);
            painter.pen.end();
        }
        // Pixels of every artwork by the quitting artist are written, whether or not they were
        // painted this session.
        for (Artwork artwork : store.byArtist(id)) {
            store.savePixels(artwork);
        }
        maps.forget(id);
        if (panels != null) panels.forget(id);
        menus.forget(id);
    }

    /** Canvases loaded from disk get their renderer when the map comes alive. */
    @EventHandler
    public void onMapLoad(org.bukkit.event.server.MapInitializeEvent event) {
        maps.attach(event.getMap());
    }

    /** Action bar of the active tool, throttled; hints come less often. */
    void status(Player player, Painter painter, boolean hint) {
        long now = now();
        // Status lines wait 4 ticks (200 ms) and hints 200 ticks (10 s). Both share statusAt, so
        // either one delays the other.
        if (!elapsed(now, painter.statusAt, hint ? 200 : 4)) return;
        painter.statusAt = now;
        try {
            showStatus(player, painter, hint);
        } catch (RuntimeException failure) {
            plugin.owner.getLogger().log(java.util.logging.Level.FINE, "Status line not shown", failure);
        }
    }

    private void showStatus(Player player, Painter painter, boolean hint) {
        byte colour = painter.brush.colour();
        // The swatch is two full-block characters tinted with the palette's RGB for the brush
        // colour. The mirror placeholder is empty when mirroring is off.
        Component swatch = Component.text("\u2588\u2588")
                .color(net.kyori.adventure.text.format.TextColor.color(store.palette().rgb(colour)));
        actionBar(player, lang.component(player, hint ? "paint.status-hint" : "paint.status",
                "tool", lang.plain(player, painter.brush.tool().key()),
                "colour", swatch,
                "mirror", painter.brush.mirror() ? lang.plain(player, "paint.mirror-on") : ""));
    }

    private boolean mayRemove(org.bukkit.entity.Entity actor, Artwork artwork) {
        // A projectile is judged by its shooter when that shooter is an entity. Only a player who
        // is the artist or a moderator may remove the frame.
        if (actor instanceof org.bukkit.entity.Projectile projectile
                && projectile.getShooter() instanceof org.bukkit.entity.Entity shooter) actor = shooter;
        return actor instanceof Player player
                && (artwork.artist.equals(player.getUniqueId()) || moderator(player));
    }

    /** Only the artist or a moderator may damage a frame holding an artwork. */
    void protectFrame(EntityDamageEvent event) {
        if (!protectFrames() || !(event.getEntity() instanceof ItemFrame frame)) return;
        Artwork artwork = artwork(frame);
        if (artwork == null) return;
        org.bukkit.entity.Entity actor = event instanceof org.bukkit.event.entity.EntityDamageByEntityEvent byEntity
                ? byEntity.getDamager() : null;
        // Damage with no entity damager has no actor and is always cancelled on an artwork frame.
        if (actor != null && mayRemove(actor, artwork)) return;
        event.setCancelled(true);
        // Only a player actor is told who protects the frame.
        if (actor instanceof Player player) {
            actionBar(player, lang.component(player, "paint.frame-protected", "artist", artwork.artistName));
        }
    }

    void protectRotation(PlayerInteractEntityEvent event) {
        if (event instanceof ProtectionProbe || !protectFrames()
                || !(event.getRightClicked() instanceof ItemFrame frame)) return;
        Artwork artwork = artwork(frame);
        // The artist and moderators may interact freely. Everyone else is blocked and told who the
        // artist is.
        if (artwork == null || artwork.artist.equals(event.getPlayer().getUniqueId())
                || moderator(event.getPlayer())) return;
        // Sneaking with the brush is left to the paint handler.
        if (items.isBrush(event.getPlayer().getInventory().getItemInMainHand())
                && event.getPlayer().isSneaking()) return;
        event.setCancelled(true);
        actionBar(event.getPlayer(),
                lang.component(event.getPlayer(), "paint.frame-protected", "artist", artwork.artistName));
    }

    void protectBreak(HangingBreakEvent event) {
        if (!protectFrames() || !(event.getEntity() instanceof ItemFrame frame)) return;
        Artwork artwork = artwork(frame);
        if (artwork == null) return;
        // Explosions never break an artwork frame.
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION) {
            event.setCancelled(true);
            return;
        }
        // Other causes without an entity, and a null remover, are let through.
        if (!(event instanceof org.bukkit.event.hanging.HangingBreakByEntityEvent byEntity)
                || byEntity.getRemover() == null) return;
        if (mayRemove(byEntity.getRemover(), artwork)) return;
        event.setCancelled(true);
        org.bukkit.entity.Entity remover = byEntity.getRemover();
        // The notice goes to the shooter when the remover was a projectile fired by a player.
        if (remover instanceof org.bukkit.entity.Projectile projectile
                && projectile.getShooter() instanceof org.bukkit.entity.Entity shooter) {
            remover = shooter;
        }
        if (remover instanceof Player player) {
            actionBar(player, lang.component(player, "paint.frame-protected", "artist", artwork.artistName));
        }
    }

    /**
     * Whether a crafting grid may yield its result: an artwork only next to
     * blank maps, and only when copies are allowed or the crafter is the
     * artist or a moderator.
     */
    boolean mayCraft(org.bukkit.inventory.ItemStack[] matrix, Player crafter) {
        Artwork artwork = null;
        boolean emptyMap = false;
        boolean other = false;
        // Scans the grid. The last artwork found is kept, blank maps set emptyMap, and anything
        // else sets other.
        for (org.bukkit.inventory.ItemStack item : matrix) {
            if (item == null || item.getType() == org.bukkit.Material.AIR) continue;
            Artwork found = artwork(item);
            if (found != null) artwork = found;
            else if (item.getType() == org.bukkit.Material.MAP) emptyMap = true;
            else other = true;
        }
        // Grids without an artwork are not restricted here.
        if (artwork == null) return true;
        // For example, an artwork plus a stick gives false, and an artwork alone gives false. An
        // artwork plus a blank map passes only when copies are allowed or the crafter is the
        // artist or a moderator. With a null crafter, only copyAllowed can pass.
        if (other || !emptyMap) return false;
        return artwork.copyAllowed
                || (crafter != null
                        && (artwork.artist.equals(crafter.getUniqueId()) || moderator(crafter)));
    }

    /** Empties the result slot of a refused artwork craft. */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGH)
    public void onPrepareCraft(org.bukkit.event.inventory.PrepareItemCraftEvent event) {
        if (!on()) return;
        Player crafter = null;
        // The crafter is the first player among the viewers, or null when no viewer is a player.
        for (org.bukkit.entity.HumanEntity viewer : event.getInventory().getViewers()) {
            if (viewer instanceof Player p) { crafter = p; break; }
        }
        if (event.getInventory().getResult() != null
                && !mayCraft(event.getInventory().getMatrix(), crafter)) {
            event.getInventory().setResult(null);
            // The handler runs on every prepare pass; the identical refusal is
            // announced once per blocked stretch, cleared on the next legal one.
            if (crafter != null && blockedRecipes.add(crafter.getUniqueId())) {
                actionBar(crafter, lang.component(crafter, "paint.copy-refused"));
            }
        } else if (crafter != null) {
            // A legal grid removes the crafter from the set, so the next refusal is announced
            // again.
            blockedRecipes.remove(crafter.getUniqueId());
        }
    }

    void onCraft(CraftItemEvent event) {
        if (!on()) return;
        // Checked again when the result is actually taken. A clicker that is not a player passes
        // only if copying is allowed.
        Player crafter = event.getWhoClicked() instanceof Player p ? p : null;
        if (!mayCraft(event.getInventory().getMatrix(), crafter)) event.setCancelled(true);
    }

    /** Taking the result of a cartography table that holds an artwork. */
    void onCartography(InventoryClickEvent event) {
        if (!on()) return;
        org.bukkit.inventory.Inventory top = core.compat().inventory().top(event.getView());
        // Raw slot 2 is the cartography table's result slot. Only taking the result is checked.
        if (top == null || top.getType() != org.bukkit.event.inventory.InventoryType.CARTOGRAPHY
                || event.getRawSlot() != 2) return;
        Player clicker = event.getWhoClicked() instanceof Player p ? p : null;
        String refused = cartography(top.getItem(0), top.getItem(1), clicker);
        if (refused == null) return;
        event.setCancelled(true);
        if (clicker != null) actionBar(clicker, lang.component(clicker, refused));
    }

    /** The refusal for one cartography combination, or null. */
    String cartography(org.bukkit.inventory.ItemStack map,
                       org.bukkit.inventory.ItemStack second, Player clicker) {
        Artwork artwork = artwork(map);
        // Slot 0 must hold the artwork for a check to apply. Only a blank map in slot 1, a copy,
        // can pass; any other combination gets paint.cartography-refused.
        if (artwork == null) return null;
        boolean copy = second != null && second.getType() == org.bukkit.Material.MAP;
        if (!copy) return "paint.cartography-refused";
        return artwork.copyAllowed
                || (clicker != null && (artwork.artist.equals(clicker.getUniqueId()) || moderator(clicker)))
                ? null : "paint.copy-refused";
    }

    /** Whether an automatic crafter may produce this result. */
    boolean mayAutoCraft(org.bukkit.inventory.ItemStack result) {
        Artwork artwork = artwork(result);
        // Results that are not artworks always pass. Artwork results need copyAllowed and a stack
        // of at least two.
        return artwork == null || (artwork.copyAllowed && result.getAmount() >= 2);
    }

    void result(org.bukkit.command.CommandSender sender, ArtworkStore.Result result) {
        if (result == ArtworkStore.Result.REVIEW_HOLD) return; // the named refusal was already spoken
        // Turns a store result into a message key, for example UNAVAILABLE into
        // paint.result-unavailable, with the per-player and total limits as placeholders.
        lang.send(sender, "paint.result-" + result.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-'),
                "max", store.perPlayer(), "total", store.total());
    }

    private boolean roomFor(Player player, int slots) {
        // Counts only empty storage slots, not room left in partial stacks, and tells the player
        // when there are too few.
        int free = 0;
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType() == org.bukkit.Material.AIR) free++;
        }
        if (free >= slots) return true;
        lang.send(player, "paint.inventory-full");
        return false;
    }

    private boolean hasBrush(Player player) {
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
            if (items.isBrush(item)) return true;
        }
        return false;
    }

    /** The canvas plus the brush on the first time around. */
    void create(Player player, String requestedName) {
        if (!mayCreate(player)) return;
        // A brush is added only when none is anywhere in the inventory, and then two free slots
        // are required.
        boolean brush = !hasBrush(player);
        if (!roomFor(player, brush ? 2 : 1)) return;
        CreatedCanvas canvas = createCanvas(player, requestedName);
        if (canvas == null) return;
        Artwork artwork = canvas.artwork();
        player.getInventory().addItem(canvas.item());
        if (brush) player.getInventory().addItem(items.brush(player));
        lang.send(player, "paint.created", "name", artwork.name);
        // In approval mode, a non-moderator's new canvas starts unapproved, so the pending message
        // is sent instead of the hint.
        lang.send(player, approval() && !artwork.approved ? "paint.created-pending" : "paint.created-hint");
    }

    /** Checks permission, feature state and ban before an artwork allocates an ID. */
    private boolean mayCreate(Player player) {
        if (!on()) { lang.send(player, "feature-off"); return false; }
        if (!player.hasPermission(PAINT)) { lang.send(player, "denied"); return false; }
        ArtworkStore.Ban ban = store.ban(player.getUniqueId());
        if (ban == null) return true;
        // The reason falls back to "-" when it is empty.
        lang.send(player, "paint.banned", "reason", ban.reason().isEmpty() ? "-" : ban.reason());
        return false;
    }

    private record CreatedCanvas(Artwork artwork, org.bukkit.inventory.ItemStack item) {}

    /** Creates a blank artwork and renderer, but leaves inventory/frame ownership to the caller. */
    private CreatedCanvas createCanvas(Player player, String requestedName) {
        // Default names number the canvas one past the artist's current count, so an artist with
        // two artworks gets number 3.
        String name = requestedName == null || requestedName.isBlank()
                ? lang.plain(player, "paint.default-name",
                        "number", store.byArtist(player.getUniqueId()).size() + 1)
                : requestedName;
        // The store enforces the limits, which UNLIMITED bypasses. Any result other than SAVED is
        // reported and nothing is created.
        ArtworkStore.Outcome outcome = store.create(player.getUniqueId(), player.getName(), name,
                player.hasPermission(UNLIMITED), System.currentTimeMillis());
        if (outcome.result() != ArtworkStore.Result.SAVED) {
            result(player, outcome.result());
            return null;
        }
        Artwork artwork = outcome.artwork();
        // The canvas is approved from the start unless approval mode is on and the creator is not
        // a moderator; an unapproved one waits for its artist to submit it. Only the unapproved
        // case needs the flags saved.
        artwork.approved = !approval() || moderator(player);
        artwork.submitted = artwork.approved;
        if (!artwork.approved) store.flags(artwork);
        MapView view = maps.create(player.getWorld(), artwork);
        if (view == null) {
            // No map for the canvas: roll the create back.
            store.delete(artwork);
            result(player, ArtworkStore.Result.UNAVAILABLE);
            return null;
        }
        return new CreatedCanvas(artwork, items.canvas(player, artwork, view));
    }

    void giveBrush(Player player) {
        if (!on()) {
            lang.send(player, "feature-off");
            return;
        }
        if (!player.hasPermission(PAINT)) { lang.send(player, "denied"); return; }
        if (!roomFor(player, 1)) return;
        player.getInventory().addItem(items.brush(player));
        lang.send(player, "paint.brush-given");
    }

    /** Hands out another item of the artwork's map. */
    void copy(Player player, Artwork artwork) {
        if (artwork == null) { result(player, ArtworkStore.Result.MISSING); return; }
        // Only the artist or a moderator gets another item for the artwork's existing map view.
        if (!artwork.artist.equals(player.getUniqueId()) && !moderator(player)) {
            lang.send(player, "denied"); return;
        }
        MapView view = maps.view(artwork);
        if (view == null) { result(player, ArtworkStore.Result.UNAVAILABLE); return; }
        if (!roomFor(player, 1)) return;
        player.getInventory().addItem(items.canvas(player, artwork, view));
        lang.send(player, "paint.copy-given", "name", artwork.name);
    }

    /** Retitles one's own artwork. */
    ArtworkStore.Result rename(Player player, Artwork artwork, String name) {
        if (artwork == null) return ArtworkStore.Result.MISSING;
        // Any refusal from refusal() is reported as BANNED. Only a saved rename counts as an edit,
        // and it may withdraw approval through changed().
        if (refusal(player, artwork) != null) return ArtworkStore.Result.BANNED;
        ArtworkStore.Result result = store.rename(artwork, name);
        if (result == ArtworkStore.Result.SAVED) changed(artwork, player);
        return result;
    }

    /** Whether published canvases may be cloned by anyone. */
    ArtworkStore.Result copies(Player player, Artwork artwork, boolean allowed) {
        if (artwork == null) return ArtworkStore.Result.MISSING;
        if (refusal(player, artwork) != null) return ArtworkStore.Result.BANNED;
        // The flag is set in memory first, and the store's result of persisting it is returned.
        artwork.copyAllowed = allowed;
        return store.flags(artwork);
    }

    /** The artist may delete their own artwork. */
    ArtworkStore.Result deleteOwn(Player player, Artwork artwork) {
        if (artwork == null) return ArtworkStore.Result.MISSING;
        // A reported artwork stays until moderation has looked at it.
        if (artwork.artist.equals(player.getUniqueId()) && !artwork.reports.isEmpty()) {
            // Lists the artist's other works that carry no reports and are neither locked nor
            // hidden, or "—" when there are none.
            String works = String.join(", ", store.byArtist(artwork.artist).stream()
                    .filter(other -> other.reports.isEmpty() && !other.locked && !other.hidden)
                    .map(other -> other.name).toList());
            lang.send(player, "paint.review-hold", "name", artwork.name,
                    "works", works.isEmpty() ? "—" : works);
            return ArtworkStore.Result.REVIEW_HOLD;
        }
        if (refusal(player, artwork) != null) return ArtworkStore.Result.BANNED;
        // The map id is read before the delete so the maps can be told about it afterwards.
        int map = artwork.mapId;
        // Strokes end first, so no pen or current reference still points at the deleted artwork.
        endStrokesOn(artwork);
        ArtworkStore.Result result = store.delete(artwork);
        if (result == ArtworkStore.Result.SAVED) maps.deleted(map);
        return result;
    }

    /** End every stroke still landing on this artwork. */
    private void endPens(Artwork artwork) {
        for (Painter painter : painters.values()) {
            if (painter.pen.target() == artwork) painter.pen.end();
        }
        // Strokes in the screen editor on the same artwork id end too.
        if (screen != null) screen.endStrokes(artwork.id);
    }

    /** Ends every stroke on the artwork and drops it as the painters' current artwork. */
    private void endStrokesOn(Artwork artwork) {
        endPens(artwork);
        for (Painter painter : painters.values()) {
            if (painter.pen.target() == artwork) painter.pen.end();
            // Clearing current keeps flush() and the tool menu from using the removed artwork.
            if (painter.current == artwork) painter.current = null;
        }
    }

    /** Undo or redo on an artwork. */
    void undo(Player player, Artwork artwork, boolean undo) {
        // Makes sure the player has state before the history is replayed.
        painter(player);
        String refused = refusal(player, artwork);
        if (refused != null) {
            lang.send(player, refused, "reason", "-");
            return;
        }
        // No frame is involved here, so the region flag is checked at the player's own position.
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, player.getLocation())) return;
        editHistory(player, artwork, undo);
    }

    /** Replays a snapshot, keeping the pixels untouched when the stack is empty. */
    private void editHistory(Player player, Artwork target, boolean undo) {
        Painter painter = painter(player);
        // Every pen on the target ends before the history changes, so no stroke mixes with the
        // replayed snapshot.
        endPens(target);
        store.pixels(target);
        boolean done = undo ? target.history().undo(target.canvas()) : target.history().redo(target.canvas());
        if (!done) {
            actionBar(player, lang.component(player, undo ? "paint.undo-empty" : "paint.redo-empty"));
            return;
        }
        // Marks the artwork changed, then force-flushes so the player sees the result at once.
        target.changed();
        painting(painter, target);
        activate(painter);
        flush(player, painter, true);
        actionBar(player, lang.component(player, undo ? "paint.undone" : "paint.redone",
                "steps", undo ? target.history().undoSteps() : target.history().redoSteps()));
    }

    void clear(Player player, Artwork target) {
        Painter painter = painter(player);
        String refused = refusal(player, target);
        if (refused != null) {
            lang.send(player, refused, "reason", "-");
            return;
        }
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.PAINT_ARTWORKS, player, player.getLocation())) return;
        endPens(target);
        painting(painter, target);
        PaintCanvas canvas = store.pixels(target);
        // begin and end bracket the clear into one history step. An already blank canvas yields an
        // empty step, and no history entry is pushed.
        canvas.begin();
        canvas.clear();
        int[] step = canvas.end();
        if (step.length > 0) {
            target.history().push(step);
            target.changed();
        }
        activate(painter);
        flush(player, painter, true);
        lang.send(player, "paint.cleared", "name", target.name);
    }

    void tool(Player player, PaintTool tool) {
        Painter painter = painter(player);
        // The pen ends before a tool change so a stroke never continues with another tool. A
        // colour change below does not end it.
        painter.pen.end();
        painter.brush.tool(tool);
        items.gesture(player, player.getInventory().getItemInMainHand(), tool);
        status(player, painter, false);
    }

    void colour(Player player, byte colour) {
        Painter painter = painter(player);
        painter.brush.colour(colour);
        status(player, painter, false);
    }

    void mirror(Player player, boolean on) {
        Painter painter = painter(player);
        painter.pen.end();
        painter.brush.mirror(on);
        status(player, painter, false);
    }

    ArtworkStore.Result submit(Player player, Artwork artwork) {
        // Only in approval mode. Pens end and the current pixels must persist before the submitted
        // flag is saved; otherwise the result is UNAVAILABLE.
        if (artwork == null || refusal(player, artwork) != null || !approval()) {
            return ArtworkStore.Result.UNAVAILABLE;
        }
        endPens(artwork);
        if (!store.persistCurrent(artwork)) return ArtworkStore.Result.UNAVAILABLE;
        artwork.submitted = true;
        return store.flags(artwork);
    }

    /** The artwork the player looks at, when they may report it; null otherwise. */
    Artwork reportable(Player p) {
        if (!on() || !reports() || !p.hasPermission(PAINT) || store.readOnly()) return null;
        Artwork target = targetArtwork(p);
        // The player's own artworks, and those this player has already reported, are excluded.
        if (target == null || target.artist.equals(p.getUniqueId())
                || target.reports.containsKey(p.getUniqueId())) return null;
        ArtworkMaps.Shown shown = maps.shown(target.id, p);
        // Only what the viewer is shown as a picture may be reported.
        return shown == ArtworkMaps.Shown.PICTURE || shown == ArtworkMaps.Shown.PUBLISHED
                ? target : null;
    }

    private Artwork targetArtwork(Player p) {
        // Looks up to 6 blocks ahead for an item frame and resolves the artwork it shows.
        return core.compat().gameplay().getTargetEntity(p, 6) instanceof ItemFrame frame
                ? artwork(frame) : null;
    }

    /** Report prompt for the targeted artwork. */
    void askReport(Player p, Artwork target) {
        core.dialogs().prompt(plugin.owner, p, lang.plain(p, "qol.report",
                "name", target.name, "artist", target.artistName), lang.ref("qol.reason"), "",
                reason -> {
                    // The answer arrives later, on the main thread: the artwork
                    // must still be the one being looked at.
                    if (reportable(p) != target) {
                        lang.send(p, "paint.look-at-artwork");
                        return;
                    }
                    report(p, reason);
                }, () -> plugin.hub(p),
                who -> who.isOnline() && who.hasPermission(PAINT)
                        && on() && reports());
    }

    void report(Player player, String reason) {
        if (!reports()) { lang.send(player, "feature-off"); return; }
        if (!player.hasPermission(PAINT)) { lang.send(player, "denied"); return; }
        Painter reporter = painter(player);
        long now = now();
        if (!elapsed(now, reporter.reportedAt, 200)) {
            // The remaining wait is rounded up to whole seconds. For example, 50 ticks after the
            // last report, (200 - 50 + 19) / 20 gives 8 for the 7.5 s left.
            lang.send(player, "paint.report-wait", "seconds", (200 - (now - reporter.reportedAt) + 19) / 20);
            return;
        }
        Artwork artwork = targetArtwork(player);
        // Hidden and pending artworks cannot be reported, so neither state is revealed.
        if (artwork == null || maps.shown(artwork.id, player) == ArtworkMaps.Shown.HIDDEN
                || maps.shown(artwork.id, player) == ArtworkMaps.Shown.PENDING) {
            lang.send(player, "paint.look-at-artwork");
            return;
        }
        report(player, artwork, reason);
    }

    /**
     * Records a report against an artwork: called by the report command and
     * by the report prompt.
     */
    void report(Player player, Artwork artwork, String reason) {
        // The last argument records whether the reporter was shown the published snapshot.
        ArtworkStore.Result result = store.report(artwork, player.getUniqueId(),
                player.getName(), reason, System.currentTimeMillis(),
                maps.shown(artwork.id, player) == ArtworkMaps.Shown.PUBLISHED);
        // A PENDING result is queued as a line naming the artwork id and the reporter, and it
        // starts the cooldown as well.
        if (result == ArtworkStore.Result.PENDING) {
            store.pendingActions.add("REPORT " + artwork.id + " · " + player.getName());
            painter(player).reportedAt = now();
        }
        if (result != ArtworkStore.Result.SAVED) {
            lang.send(player, result == ArtworkStore.Result.DUPLICATE
                    ? "paint.report-duplicate"
                    : "paint.result-" + result.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-'),
                    "max", store.perPlayer(), "total", store.total());
            return;
        }
        painter(player).reportedAt = now();
        lang.send(player, "paint.reported", "name", artwork.name);
        if (artwork.reports.size() > 1) return; // the console hears from the first report
        plugin.owner.getLogger().info("Artwork report: " + player.getName() + " reported "
                + artwork.shortId() + " \"" + artwork.name + "\" by " + artwork.artistName
                + (reason == null || reason.isBlank() ? "" : ": " + reason.strip())
                + " (" + artwork.reports.size() + " reports)");
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (moderator(online)) lang.send(online, "paint.report-notice",
                    "name", artwork.name, "artist", artwork.artistName,
                    "reporter", player.getName(), "count", artwork.reports.size(),
                    "id", artwork.shortId());
        }
    }

    /** Asks a moderator to confirm deleting an artwork. */
    void confirmDeletion(Player p, Artwork artwork) {
        core.dialogs().confirm(plugin.owner, p, lang.ref("paint.menu-delete"),
                lang.plain(p, "qol.delete", "name", artwork.name, "artist", artwork.artistName,
                        "id", artwork.id),
                () -> {
                    // Everything is checked again on confirmation, since state may change while
                    // the dialog is open. The identity check turns away a replaced or deleted
                    // artwork.
                    if (on() && moderator(p) && store.get(artwork.id) == artwork) {
                        PaintCommands.apply(this, p, artwork, Moderation.DELETE);
                    }
                }, () -> { }, who -> who.isOnline() && on()
                        && moderator(who) && who.hasPermission("vystormgallery.use"));
    }

    enum Moderation { HIDE, SHOW, LOCK, UNLOCK, APPROVE, DISMISS, DELETE }

    ArtworkStore.Result moderate(org.bukkit.command.CommandSender actor, Artwork artwork, Moderation action) {
        if (!moderator(actor)) return ArtworkStore.Result.BANNED;
        if (store.readOnly()) return ArtworkStore.Result.UNAVAILABLE;
        if (artwork == null || store.get(artwork.id) != artwork) return ArtworkStore.Result.MISSING;
        // The map id is captured before the switch so it is still known after a delete.
        int map = artwork.mapId;
        ArtworkStore.Result result = switch (action) {
            // Hiding ends strokes. Both hiding and showing reattach the renderer so viewers see
            // the change.
            case HIDE, SHOW -> { artwork.hidden = action == Moderation.HIDE;
                if (artwork.hidden) endStrokesOn(artwork);
                ArtworkStore.Result saved = store.flags(artwork);
                maps.reattach(artwork);
                yield saved; }
            case LOCK, UNLOCK -> { artwork.locked = action == Moderation.LOCK;
                if (artwork.locked) endStrokesOn(artwork);
                yield store.flags(artwork); }
            case APPROVE -> {
                // Approval needs a submitted artwork. Its current pixels must persist and be
                // published before the approved flag flips.
                if (!artwork.submitted) yield ArtworkStore.Result.INVALID;
                endPens(artwork);
                if (!store.persistCurrent(artwork) || !store.publishPixels(artwork)) {
                    yield ArtworkStore.Result.UNAVAILABLE;
                }
                artwork.approved = true;
                ArtworkStore.Result saved = store.flags(artwork);
                maps.reattach(artwork); yield saved; }
            case DISMISS -> store.clearReports(artwork);
            case DELETE -> { endStrokesOn(artwork);
                ArtworkStore.Result deleted = store.delete(artwork);
                if (deleted == ArtworkStore.Result.SAVED) maps.deleted(map);
                yield deleted; }
        };
        // A PENDING result is queued as the action name followed by the id. Only a SAVED result
        // goes to the audit log.
        if (result == ArtworkStore.Result.PENDING) store.pendingActions.add(action + " " + artwork.id);
        if (result == ArtworkStore.Result.SAVED) {
            audit(actor, action.name().toLowerCase(java.util.Locale.ROOT), artwork, null);
        }
        return result;
    }

    ArtworkStore.Result ban(org.bukkit.command.CommandSender actor, UUID player, String name, String reason) {
        if (!moderator(actor)) return ArtworkStore.Result.BANNED;
        ArtworkStore.Result result = store.ban(player, name, reason, actor.getName(), System.currentTimeMillis());
        if (result == ArtworkStore.Result.PENDING) store.pendingActions.add("BAN " + player);
        // On SAVED or PENDING, the banned player's pen and screen session end, the console logs
        // the ban, and an online player is told the reason.
        if (result == ArtworkStore.Result.SAVED || result == ArtworkStore.Result.PENDING) {
            Painter painter = painters.get(player);
            if (painter != null) painter.pen.end();
            if (screen != null) screen.forget(player);
            plugin.owner.getLogger().info("Artwork moderation: " + actor.getName()
                    + " banned " + name + " from painting"
                    + (reason == null || reason.isBlank() ? "" : ": " + reason.strip()));
            Player online = Bukkit.getPlayer(player);
            if (online != null) lang.send(online, "paint.banned",
                    "reason", reason == null || reason.isBlank() ? "-" : reason.strip());
        }
        return result;
    }

    ArtworkStore.Result unban(org.bukkit.command.CommandSender actor, UUID player, String name) {
        if (!moderator(actor)) return ArtworkStore.Result.BANNED;
        ArtworkStore.Result result = store.unban(player);
        // A pending unban is queued the same way as a pending ban. Only a saved unban is logged.
        if (result == ArtworkStore.Result.PENDING) store.pendingActions.add("UNBAN " + player);
        if (result == ArtworkStore.Result.SAVED) {
            plugin.owner.getLogger().info("Artwork moderation: " + actor.getName()
                    + " lifted the painting ban of " + name);
        }
        return result;
    }

    /** Who changed how which artwork: one line in the console log. */
    private void audit(org.bukkit.command.CommandSender actor, String action,
                       Artwork artwork, String detail) {
        // A null detail leaves out the parenthesised part.
        plugin.owner.getLogger().info("Artwork moderation: " + actor.getName() + " " + action
                + " " + artwork.id + " \"" + artwork.name + "\" by " + artwork.artistName
                + (detail == null ? "" : " (" + detail + ")"));
    }

    /** Shows an artwork to a moderator on a preview map. */
    void preview(Player moderatorPlayer, Artwork artwork) { preview(moderatorPlayer, artwork, null); }

    /** Shows an artwork to a moderator on a preview map, for the given reporter if any. */
    void preview(Player moderatorPlayer, Artwork artwork, UUID reporter) {
        if (!moderator(moderatorPlayer) || artwork == null) return;
        store.pixels(artwork);
        // The preview map view depends on the moderator's world. Its renderer is filled before any
        // item is handed out.
        MapView view = maps.previewView(moderatorPlayer.getWorld());
        // Fill the preview renderer before handing out the item.
        maps.preview(moderatorPlayer, artwork, reporter);
        boolean has = false;
        for (org.bukkit.inventory.ItemStack item : moderatorPlayer.getInventory().getContents()) {
            // Looks for an item already bound to the preview view, so a moderator never gets a
            // second one.
            if (PaintItems.mapId(item) == view.getId()) { has = true; break; }
        }
        if (!has) {
            // Without a free slot, the review detail menu reopens instead.
            if (!roomFor(moderatorPlayer, 1)) { menus.reviewDetail(moderatorPlayer, artwork.id, false); return; }
            moderatorPlayer.getInventory().addItem(items.preview(moderatorPlayer, view));
        }
        moderatorPlayer.sendMap(view);
        lang.send(moderatorPlayer, "paint.preview-shown", "name", artwork.name, "artist", artwork.artistName);
        // A clickable line that runs the review command for this artwork.
        core.compat().platform().sendMessage(moderatorPlayer, Component.text("/vgallery artworks review " + artwork.id)
                .clickEvent(ClickEvent.runCommand("/vgallery artworks review " + artwork.id)));
    }

    /** Resolves a command parameter to a player name: online, known or plain UUID. */
    Map.Entry<UUID, String> player(String name) {
        // Resolves in this order: exact online name, then known artist names, then banned names
        // (both case-insensitive), and finally a UUID string, which is kept as its own name.
        if (name == null || name.isBlank()) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return Map.entry(online.getUniqueId(), online.getName());
        for (Artwork artwork : store.all()) {
            if (artwork.artistName.equalsIgnoreCase(name)) {
                return Map.entry(artwork.artist, artwork.artistName);
            }
        }
        for (ArtworkStore.Ban ban : store.bans()) {
            if (ban.name().equalsIgnoreCase(name)) return Map.entry(ban.player(), ban.name());
        }
        try {
            UUID id = UUID.fromString(name);
            return Map.entry(id, name);
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /** Opens the screen editor when it is present and enabled. */
    boolean openScreen(Player player, Artwork artwork) {
        if (screen == null || !screenEditor()) return false;
        // Any runtime or linkage failure while opening is logged at FINE and reported as false.
        try {
            return screen.open(player, artwork);
        } catch (RuntimeException | LinkageError failure) {
            plugin.owner.getLogger().log(java.util.logging.Level.FINE,
                    "Screen editor unavailable", failure);
            return false;
        }
    }

    /** A painter's state if it exists, without creating one. */
    Painter existing(UUID id) {
        return painters.get(id);
    }

    /** Frame preview throttle for the screen editor, matching the brush. */
    long previewTicks() {
        return previewTicks;
    }

    /** A screen stroke is a paint activity and uses the normal autosave budget. */
    void screenChanged(Player player, Artwork artwork) {
        Painter painter = painter(player);
        painting(painter, artwork);
        // Like flush(), the dirty region goes through changed() and into the renderers, but no map
        // is sent here. activate keeps the player in the tick loop for idle timing and autosave.
        int[] rect = artwork.canvas().takeDirty();
        if (rect != null) {
            changed(artwork, player);
            maps.push(artwork, rect);
        }
        activate(painter);
    }
}
