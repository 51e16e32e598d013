/*
 * Runs guided tours that walk one exhibition's paintings in stored order. start or resume puts a
 * Tour into the in-memory map and writes a checkpoint string onto the player. tick, and next on
 * the player's request, call visit, which guides toward the current stop, advances on arrival and
 * calls finish after the last stop to grant a one-time experience reward. Captions and finisher
 * sets live in memory and are rewritten whole by save, and each caller that changes them rolls
 * back if saving fails. lastGuidance keeps a still player from getting repeated unprompted
 * messages.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Guided tours: one exhibition walked in its stored order, a painting at a time.
 *
 * <p>Captions per stop and the players who finished each exhibition are kept in a YAML file; a
 * player's place in a tour is kept on the player as a checkpoint so it can be resumed.
 */
final class GuidedTours implements Listener {

    /** How long a tour may run before it ends. */
    private static final long TIMEOUT = 30L * 60 * 1000;

    /** Longest caption. */
    static final int MAX_CAPTION = 160;

    private final GalleryPlugin plugin;
    private final AtomicFilesInterface files;
    private final ExhibitionStore data;
    /**
     * The YAML file read in the constructor and overwritten whole by save.
     */
    private final Path file;

    /** Where each player stood at the last guidance, so a player standing still is not told again. */
    private final Map<UUID, Location> lastGuidance = new HashMap<>();

    /**
     * checkpoint holds an "exhibition/painting/millis/skipped" string; for quiet, only the key's
     * presence matters.
     */
    private final NamespacedKey checkpoint, quiet;

    /** The next stop: one further once the player is within the radius, the radius included. */
    static int advance(int stop, double distanceSquared, double radius) {
        // With radius 4, a squared distance of 16 moves to the next stop, but 16.01 stays put.
        return distanceSquared <= radius * radius ? stop + 1 : stop;
    }

    /** A player's progress through one exhibition. */
    record Tour(UUID exhibition, int stop, long started, boolean skipped) {}

    /**
     * Pairs an exhibition with a painting, so the same painting can carry a different caption in
     * each exhibition.
     */
    private record Stop(UUID show, UUID painting) {}

    /**
     * Lives in memory only; after a restart, the player checkpoint is all that remains.
     */
    private final Map<UUID, Tour> tours = new HashMap<>();
    private final Map<Stop, String> captions = new HashMap<>();
    /**
     * Exhibition id to the players already rewarded for finishing it.
     */
    private final Map<UUID, Set<UUID>> finished = new HashMap<>();

    GuidedTours(GalleryPlugin plugin, AtomicFilesInterface files, ExhibitionStore data, Path file) {
        this.plugin = plugin;
        this.files = files;
        this.data = data;
        this.file = file;
        checkpoint = new NamespacedKey(plugin.owner, "tour-checkpoint");
        quiet = new NamespacedKey(plugin.owner, "tour-quiet");
        // A missing file leaves captions, finishers and tours all empty.
        if (!Files.exists(file)) {
            return;
        }
        var yaml = files.readYaml(file, plugin.owner.getLogger());
        if (yaml == null) return;
        // save leaves this section empty and writes captions under show-captions, so entries read
        // here are stored per exhibition after the next save.
        var captionSection = yaml.getConfigurationSection("captions");
        if (captionSection != null)
            for (String key : captionSection.getKeys(false))
                try {
                    String text = captionSection.getString(key, "");
                    // Invalid text is skipped, and a malformed key makes UUID.fromString throw,
                    // which the catch below swallows.
                    if (ExhibitionStore.text(text, MAX_CAPTION, false)) {
                        UUID painting = UUID.fromString(key);
                        // Captions keyed by painting alone apply to every exhibition showing it.
                        for (ExhibitionStore.Exhibition show : data.all())
                            if (show.paintings().stream().anyMatch(ref -> ref.entity().equals(painting)))
                                captions.put(new Stop(show.id(), painting), text);
                    }
                } catch (IllegalArgumentException ignored) {
                }
        // Read after the painting-only section, so a caption for one exhibition replaces one
        // spread from there for the same stop.
        var shows = yaml.getConfigurationSection("show-captions");
        if (shows != null)
            for (String id : shows.getKeys(false)) {
                var stops = shows.getConfigurationSection(id);
                if (stops == null) continue;
                for (String key : stops.getKeys(false))
                    try {
                        String text = stops.getString(key, "");
                        if (ExhibitionStore.text(text, MAX_CAPTION, false))
                            captions.put(new Stop(UUID.fromString(id), UUID.fromString(key)), text);
                    } catch (IllegalArgumentException ignored) {
                    }
            }
        // One unparsable player id drops that exhibition's whole finisher set, because the put
        // happens only after the whole list parses.
        var finishedSection = yaml.getConfigurationSection("finished");
        if (finishedSection != null)
            for (String key : finishedSection.getKeys(false))
                try {
                    Set<UUID> players = new HashSet<>();
                    for (String id : finishedSection.getStringList(key)) players.add(UUID.fromString(id));
                    finished.put(UUID.fromString(key), players);
                } catch (IllegalArgumentException ignored) {
                }
    }

    /** Walking an exhibition in an order is one of the exhibitions' own capabilities. */
    boolean enabled() {
        // The tours config switch defaults to on, but tours also need the exhibitions feature.
        return plugin.owner.getConfig().getBoolean("tours.enabled", true)
                && GalleryPlugin.enabled(plugin, Feature.EXHIBITIONS);
    }

    /** Ends every running tour. */
    void endAll() {
        // Checkpoints stay on the players, so tours ended here can still be resumed.
        tours.clear();
        lastGuidance.clear();
    }

    String caption(UUID show, UUID painting) {
        return captions.get(new Stop(show, painting));
    }

    /** Whether the player is currently walking a tour. */
    boolean touring(Player player) {
        return tours.containsKey(player.getUniqueId());
    }

    /** Sets or clears (blank) a stop's caption; the old value is restored if saving fails. */
    boolean caption(UUID show, UUID painting, String text) {
        Stop key = new Stop(show, painting);
        // A null text is treated as blank and clears the caption.
        String prior = captions.get(key), clean = text == null ? "" : text.strip();

        if (clean.isEmpty()) captions.remove(key);
        else {
            if (!ExhibitionStore.text(clean, MAX_CAPTION, false)) return false;
            captions.put(key, clean);
        }
        // On failure the map goes back to the prior caption, or the new one is removed if there
        // was none.
        if (save()) return true;
        if (prior == null) captions.remove(key);
        else captions.put(key, prior);
        return false;
    }

    /** Starts a tour of an exhibition the player may see, from its first painting. */
    void start(Player player, UUID exhibition) {
        // Looked up first, but only checked after the feature and flag checks.
        var e = data.get(exhibition);

        if (!enabled()) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        if (!plugin.flags.allowedOrTell(GalleryFlags.Key.GUIDED_TOURS, player, player.getLocation())) {
            return;
        }
        if (e == null || !e.visible(player.getUniqueId())) {
            plugin.lang().send(player, "exhibitions.result-denied");
            return;
        }
        // A tour needs at least two paintings, the same rule resume and visit enforce.
        if (e.paintings().size() < 2) {
            plugin.lang().send(player, "exhibitions.tour-too-short");
            return;
        }
        // Starts at stop 0, times from now, and is not marked as skipped.
        remember(player, new Tour(exhibition, 0, System.currentTimeMillis(), false), e);
        player.closeInventory();
        plugin.lang().send(player,"paint.tour-advance");
        plugin.lang().send(player, "paint.tour-resume");
        plugin.lang()
                .send(
                        player,
                        "exhibitions.tour-started",
                        "title",
                        e.title(),
                        "count",
                        e.paintings().size());
    }

    /** Tracks the tour and stores a checkpoint on the player so it can be resumed. */
    private void remember(Player player, Tour tour, ExhibitionStore.Exhibition show) {
        tours.put(player.getUniqueId(), tour);
        lastGuidance.remove(player.getUniqueId());
        // The painting id is stored rather than the index, so resume locates the stop even after
        // paintings are reordered.
        String value =
                show.id() + "/"
                        + show.paintings().get(tour.stop()).entity() + "/"
                        + System.currentTimeMillis() + "/"
                        + tour.skipped();
        player.getPersistentDataContainer()
                .set(checkpoint, PersistentDataType.STRING, value);
    }

    /** Restores the player's last tour while its checkpoint is younger than one day. */
    void resume(Player player) {
        String saved =
                player.getPersistentDataContainer()
                        .get(checkpoint, PersistentDataType.STRING);

        if (enabled()
                && saved != null
                && plugin.flags.allowedOrTell(GalleryFlags.Key.GUIDED_TOURS, player, player.getLocation())) {
            try {
                // Splitting on "/" yields four parts because neither UUIDs, the millis nor the
                // boolean contain one.
                String[] parts = saved.split("/");
                var e = data.get(UUID.fromString(parts[0]));

                // A bad UUID or timestamp throws IllegalArgumentException (NumberFormatException
                // is one), caught below. The length check comes before parts[2] is read.
                if (parts.length == 4
                        && e != null
                        && e.visible(player.getUniqueId())
                        && e.paintings().size() >= 2
                        && System.currentTimeMillis()
                                        - Long.parseLong(parts[2])
                                <= 24L * 60 * 60 * 1000)
                    for (int i = 0; i < e.paintings().size(); i++)
                        if (e.paintings().get(i).entity().toString().equals(parts[1])) {
                            // The resumed tour gets a fresh start time, so the 30-minute timeout
                            // begins again.
                            remember(
                                    player,
                                    new Tour(
                                            e.id(),
                                            i,
                                            System.currentTimeMillis(),
                                            Boolean.parseBoolean(parts[3])),
                                    e);
                            plugin.lang().send(player, "paint.tour-advance");
                            return;
                        }
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Reached whenever nothing was resumed: feature off, flag denied, expired checkpoint or a
        // painting no longer shown.
        plugin.lang().send(player, "exhibitions.tour-none");
    }

    /** Toggles the player's quiet mode: no particles, sounds or unprompted repeated guidance. */
    void quiet(Player player) {
        var settings = player.getPersistentDataContainer();

        // Toggles by presence; removing the key turns quiet mode off.
        if (settings.has(quiet)) settings.remove(quiet);
        else settings.set(quiet, PersistentDataType.BYTE, (byte) 1);
        lastGuidance.remove(player.getUniqueId()); // the next tick guides under the new setting
        player.sendMessage(
                "/vgallery exhibitions quiet ·" +" " + (settings.has(quiet) ? "✓" : "✗"));
    }

    /**
     * Leaves the checkpoint in place, unlike stop and finish.
     */
    private Tour stopTracking(Player player) {
        lastGuidance.remove(player.getUniqueId());
        return tours.remove(player.getUniqueId());
    }

    /** Ends the player's tour; false if there was none. */
    boolean stop(Player player) {
        if (stopTracking(player) == null) return false;
        player.getPersistentDataContainer()
                .remove(checkpoint);
        plugin.lang().send(player, "exhibitions.tour-stopped");
        return true;
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Quitting keeps the checkpoint, so joining can offer to resume.
        stopTracking(event.getPlayer());
    }

    @EventHandler
    public void joined(PlayerJoinEvent event) {
        if (enabled() && event.getPlayer().getPersistentDataContainer().has(checkpoint))
            plugin.lang().send(event.getPlayer(), "paint.tour-resume");
    }

    /** Checks the current stop on the player's request; with skip, moves past an unavailable one. */
    void next(Player player, boolean skip) {
        visit(player, true, skip);
    }

    /** Guides every touring player; ends all tours once tours are disabled. */
    void tick() {
        if (!enabled()) {
            endAll();
            return;
        }
        // Iterates over a copy because visit can remove entries through stop or finish.
        for (UUID id : List.copyOf(tours.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) visit(player, false, false);
        }
    }

    private void visit(Player player, boolean explicit, boolean skip) {
        UUID id = player.getUniqueId();
        Tour tour = tours.get(id);

        if (tour == null) {
            if (explicit) plugin.lang().send(player, "exhibitions.tour-none");
            return;
        }
        var e = data.get(tour.exhibition());

        // stop also removes the checkpoint, so a tour of a vanished or hidden exhibition cannot be
        // resumed.
        if (!enabled() || e == null || !e.visible(id) || e.paintings().size() < 2 || tour.stop() >= e.paintings().size()) {
            stop(player);
            return;
        }
        // Timing out keeps the checkpoint and points the player to resume.
        if (System.currentTimeMillis() - tour.started() > TIMEOUT) {
            stopTracking(player);
            plugin.lang().send(player, "exhibitions.tour-stopped");
            plugin.lang().send(player, "paint.tour-resume");
            return;
        }
        var ref = e.paintings().get(tour.stop());
        World world = Bukkit.getWorld(ref.world());
        Location here = player.getLocation();
        // put returns the previous position, so unprompted guidance repeats only after the
        // location changes, unless quiet mode blocks it entirely.
        Location previous = lastGuidance.put(id, here);
        boolean guide =
                explicit
                        || !player.getPersistentDataContainer().has(quiet)
                                && !here.equals(previous);
        // Only already loaded chunks are looked at, so guidance never loads the painting's chunk.
        boolean loaded = world != null && world.isChunkLoaded(ref.x() >> 4, ref.z() >> 4);
        var entity = loaded ? plugin.stopEntity(world, ref.entity()) : null;
        var title = plugin.stopTitle(entity, ref, player);
        // An unloaded chunk is not unavailable, only unconfirmed; a loaded chunk with no
        // resolvable title is.
        boolean unavailable = world == null || (loaded && title == null);

        if (unavailable) {
            if (!skip) {
                if (guide) plugin.lang().send(player, "paint.tour-unavailable");
                return; // never move past a missing painting unless skipping
            }
            // A deliberate skip moves on past the missing painting.
        } else if (world != player.getWorld()) {
            // In another world the player is told where to go, and the stop never advances.
            if (guide)
                plugin.lang()
                        .actionBar(player, "exhibitions.tour-world",
                                "number", tour.stop() + 1,
                                "total", e.paintings().size(),
                                "world", world.getName());
            return;
        } else {
            Location at = new Location(world, ref.x() + .5, ref.y() + .5, ref.z() + .5);
            double distance = here.distanceSquared(at);
            // The configured radius is clamped, so 20 becomes 16 and 1 becomes 1.5.
            double radius = Math.clamp(plugin.owner.getConfig().getDouble("tours.arrival-radius", 4.0), 1.5, 16.0);

            // With the chunk unloaded, arrival cannot be confirmed even when the player stands
            // close.
            if (!loaded || advance(tour.stop(), distance, radius) == tour.stop()) {
                if (guide) {
                    plugin.lang()
                            .actionBar(
                                    player,
                                    "exhibitions.tour-next",
                                    "number",
                                    tour.stop() + 1,
                                    "total",
                                    e.paintings().size(),
                                    "distance",
                                    (int) Math.sqrt(distance),
                                    "x",
                                    ref.x(),
                                    "y",
                                    ref.y(),
                                    "z",
                                    ref.z());
                    // Particles mark the painting once it is within 48 blocks.
                    if (distance <= 48 * 48 && !player.getPersistentDataContainer().has(quiet))
                        player.spawnParticle(Particle.END_ROD, at, 4, .4, .4, .4, .01);
                }
                return;
            }
            // Arrival counts only when the player asks while facing the painting.
            if (!explicit || skip || !plugin.facingStop(player, ref.entity())) {
                if (guide) plugin.lang().actionBar(player, "paint.tour-advance");
                return;
            }

            // A missing caption selects the plain message key.
            String caption = captions.getOrDefault(new Stop(e.id(), ref.entity()), "");
            plugin.lang()
                    .send(
                            player,
                            caption.isEmpty() ? "exhibitions.tour-stop-plain"
                    : "exhibitions.tour-stop",
                            "number",
                            tour.stop() + 1,
                            "total",
                            e.paintings().size(),
                            "motif",
                            title,
                            "caption",
                            caption);
            if (!player.getPersistentDataContainer().has(quiet))
                player.playSound(here, "minecraft:block.note_block.chime", .6f, 1.2f);
        }
        // Reached after a confirmed arrival or a deliberate skip past an unavailable painting.
        int next = tour.stop() + 1;

        // The skipped mark is sticky, so one skip anywhere forfeits the reward.
        if (next >= e.paintings().size()) finish(player, e, tour.skipped() || skip);
        else remember(player, new Tour(e.id(), next, tour.started(), tour.skipped() || skip), e);
    }

    private void finish(Player player, ExhibitionStore.Exhibition e, boolean skipped) {
        stopTracking(player);
        player.getPersistentDataContainer().remove(checkpoint);
        plugin.lang().send(player, "exhibitions.tour-done", "title", e.title());
        // The configured reward is clamped to 0 to 10000; 0 turns rewards off.
        int xp = Math.clamp(plugin.owner.getConfig().getInt("tours.reward-xp", 50), 0, 10_000);
        // The exhibition's owner never earns the reward for touring it.
        if (skipped || xp <= 0 || e.owner().equals(player.getUniqueId())) return;

        Set<UUID> done = finished.computeIfAbsent(e.id(), k -> new HashSet<>());
        if (!done.add(player.getUniqueId())) return; // one reward per exhibition
        // The reward is given only once persisted; if saving fails, the mark is undone so a later
        // finish can still earn it.
        if (!save()) {
            done.remove(player.getUniqueId());
            return;
        }
        player.giveExp(xp);
        plugin.lang().send(player, "exhibitions.tour-reward", "xp", xp);
    }

    private boolean save() {
        var yaml = new YamlConfiguration();
        // Writes an empty captions section and stores every caption under show-captions by
        // exhibition and painting.
        yaml.createSection("captions");
        captions.forEach((stop, text) ->
                yaml.set("show-captions." + stop.show() + "." + stop.painting(), text));
        yaml.createSection("finished");
        finished.forEach(
                (id, players) -> {
                    // Finishers of exhibitions no longer stored are left out of the file, though
                    // they stay in memory.
                    if (data.get(id) != null)
                        yaml.set(
                                "finished." + id,
                                players.stream().map(UUID::toString).sorted().toList());
                });
        try {
            files.write(file, yaml);
            return true;
        } catch (IOException failure) {
            plugin.owner.getLogger().warning("tours.yml not saved: " + failure.getMessage());
            return false;
        }
    }

    /** Ends every running tour. */
    void close() {
        // Same as endAll: checkpoints survive, so players can resume after the plugin restarts.
        endAll();
    }
}
