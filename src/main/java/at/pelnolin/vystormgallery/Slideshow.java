/*
 * Keeps a timetable of sliding paintings and changes each one's motif when its stored interval
 * runs out. Paintings enter the due map through scan, entity-load events or set, and leave it on
 * unload, on stop, or when tick finds them gone. load rereads the settings and may pull pending
 * due times earlier. tick is meant to be called repeatedly and only advances a painting when a
 * player is within range and the slideshows flag allows it there. command and click turn player
 * input into a seconds value and all pass through set, which runs the permission and lock checks
 * and stores the result on the painting.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Paintings that change their motif by themselves.
 *
 * <p>The seconds between two changes are stored in the painting's data ({@code slideshow}); a
 * painting only changes while a player is within {@link #range} and the slideshows flag allows it.
 */
final class Slideshow implements Listener {

    private final GalleryPlugin plugin;
    private final PlatformCompatInterface platform;
    private final NamespacedKey key;
    private final NamespacedKey intervalKey;
    /**
     * Painting UUID to the wall-clock millisecond at which it next changes; only paintings with a
     * stored slideshow value are put here.
     */
    private final Map<UUID, Long> due = new HashMap<>();

    // settings, read by load
    private boolean enabled = true;
    private boolean sameSize = true;
    private boolean shuffle;
    private boolean sound;
    private int defaultSeconds = 30;
    private int minSeconds = 5;
    private int maxSeconds = 3600;
    /**
     * Steps offered by a right-click; load replaces this with the configured list, or with just
     * the default when that list is empty, so it is never empty.
     */
    private List<Integer> intervals = List.of(10, 30, 60, 300);
    /**
     * Block distance around a painting within which a player must stand for tick to advance it.
     */
    private double range = 32.0;

    Slideshow(GalleryPlugin plugin, PlatformCompatInterface platform) {
        this.plugin = plugin;
        this.platform = platform;
        this.key = new NamespacedKey(plugin.owner, "slideshow");
        this.intervalKey = new NamespacedKey(plugin.owner, "slideshow-interval");
    }

    /**
     * Reads settings in dependency order: minSeconds first, because maxSeconds is raised to at
     * least it and the default and every interval are clamped between the two. A null section
     * behaves like an empty one, so every default applies. Example: min-seconds 0 becomes 1, and
     * max-seconds 0 then becomes 1 as well.
     */
    void load(ConfigurationSection config) {
        ConfigurationSection c = config == null ? new MemoryConfiguration() : config;
        this.enabled = c.getBoolean("enabled", true);
        this.minSeconds = Math.max(1, c.getInt("min-seconds", 5));
        this.maxSeconds = Math.max(minSeconds, c.getInt("max-seconds", 3600));
        this.defaultSeconds = Math.clamp(c.getInt("default-seconds", 30), minSeconds, maxSeconds);

        List<Integer> clamped = new ArrayList<>();
        for (int s : c.getIntegerList("intervals")) clamped.add(Math.clamp(s, minSeconds, maxSeconds));
        this.intervals = clamped.isEmpty() ? List.of(defaultSeconds) : List.copyOf(clamped);

        this.sameSize = c.getBoolean("same-size", true);
        this.shuffle = c.getBoolean("shuffle", false);
        this.sound = c.getBoolean("sound", false);
        double reach = c.getDouble("player-range", 32.0);
        // NaN or an infinite reach falls back to 32; anything below 1 is raised to 1.
        this.range = Double.isFinite(reach) ? Math.max(1, reach) : 32.0;

        // A shorter length shortens a frame that is waiting — it may not sit out its old length.
        long now = System.currentTimeMillis();
        for (var e : due.entrySet()) {
            // Only paintings the server can still find are adjusted; the rest keep their old due
            // time until tick drops them.
            if (plugin.owner.getServer().getEntity(e.getKey()) instanceof Painting painting) {
                int s = seconds(painting);
                // Example: a frame due in 300 s whose stored length now clamps to 30 s becomes due
                // in 30 s; a longer length never postpones it.
                if (s > 0) e.setValue(Math.min(e.getValue(), now + (long) s * 1000));
            }
        }
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * Can only switch the feature off: passing true leaves the current value as it is, so turning
     * it back on takes a load.
     */
    void enabled(boolean on) {
        this.enabled = this.enabled && on;
    }

    int defaultSeconds() {
        return defaultSeconds;
    }

    /**
     * The frame's own interval — its {@code slideshow-interval} when one was stored, else
     * the configured default.
     */
    int interval(Painting painting) {
        Integer got = painting.getPersistentDataContainer().get(intervalKey, PersistentDataType.INTEGER);
        // A stored value is clamped to the current bounds, e.g. a stored 2 with min-seconds 5
        // yields 5.
        return got == null ? defaultSeconds : Math.clamp(got, minSeconds, maxSeconds);
    }

    int minSeconds() {
        return minSeconds;
    }

    int maxSeconds() {
        return maxSeconds;
    }

    /** Seconds, or {@code 0} when the frame does not slide. */
    int seconds(Painting painting) {
        Integer s = painting.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
        // A missing value means the frame does not slide; any stored value is clamped, so one
        // below the minimum reads as minSeconds.
        return s == null ? 0 : Math.clamp(s, minSeconds, maxSeconds);
    }

    int nextInterval(int current) {
        return Cycle.nextInterval(intervals, current);
    }

    /** Tracks every sliding painting in all loaded worlds. */
    void scan() {
        for (World world : plugin.owner.getServer().getWorlds()) {
            for (Painting painting : world.getEntitiesByClass(Painting.class)) track(painting);
        }
    }

    /**
     * Schedules the first change a full interval after the painting is found.
     */
    private void track(Painting painting) {
        int s = seconds(painting);
        // Frames without a slideshow are ignored, so the map holds only sliding ones.
        if (s <= 0) return;
        // An already tracked painting keeps its due time.
        due.putIfAbsent(painting.getUniqueId(), System.currentTimeMillis() + (long) s * 1000);
    }

    @EventHandler
    public void onLoad(EntitiesLoadEvent event) {
        // Paintings among newly loaded entities join the timetable; already tracked ones keep
        // their due time.
        for (Entity entity : event.getEntities()) if (entity instanceof Painting p) track(p);
    }

    @EventHandler
    public void onUnload(EntitiesUnloadEvent event) {
        // The stored interval stays on the entity, so a later onLoad or scan schedules the
        // painting again.
        for (Entity entity : event.getEntities()) if (entity instanceof Painting) due.remove(entity.getUniqueId());
    }

    /** Toggles without an argument, stops on {@code off} or {@code stop}, otherwise sets the seconds. */
    void command(Player player, Painting painting, String arg, String label) {
        // With no argument the command toggles: a sliding frame stops, and a still one starts with
        // the interval it remembers.
        if (arg == null) {
            set(player, painting, seconds(painting) > 0 ? 0 : interval(painting));
            return;
        }
        if (arg.equalsIgnoreCase("off") || arg.equalsIgnoreCase("stop")) {
            set(player, painting, 0);
            return;
        }
        // A negative result means the text could not be read and only shows the usage; any
        // readable value is clamped, e.g. 1 with min-seconds 5 starts at 5.
        int parsed = Cycle.seconds(arg);
        if (parsed < 0) {
            plugin.lang().send(player, "slideshow-usage", "label", label);
            return;
        }
        set(player, painting, Math.clamp(parsed, minSeconds, maxSeconds));
    }

    /**
     * A click on a frame: right-click steps to the next interval ({@link #nextInterval(int)}),
     * left-click toggles the slideshow.
     */
    void click(Player player, Painting painting, boolean right) {
        int current = seconds(painting);
        // A right-click on a still frame starts at the step after its remembered interval, not at
        // the remembered interval itself.
        if (right) set(player, painting, nextInterval(current > 0 ? current : interval(painting)));
        else set(player, painting, current > 0 ? 0 : interval(painting));
    }

    /** Starts, changes or stops the slideshow, telling the player about it. */
    void set(Player player, Painting painting, int seconds) {
        // The checks run in this order, so the first one that fails decides the message; a failed
        // lock check sends nothing from here.
        if (!enabled) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        if (!player.hasPermission("vystormgallery.slideshow")) {
            plugin.lang().send(player, "denied");
            return;
        }
        if (!plugin.lock().check(player, painting)) return;
        if (!plugin.mayInteract(player, painting)) {
            plugin.lang().send(player, "denied");
            return;
        }
        if (seconds <= 0) {
            // The running length is kept so the next start uses it again.
            int current = seconds(painting);
            // Stopping a frame that is already still keeps its first remembered interval, since
            // current is then 0.
            if (current > 0) painting.getPersistentDataContainer().set(intervalKey, PersistentDataType.INTEGER, current);
            painting.getPersistentDataContainer().remove(key);
            due.remove(painting.getUniqueId());
            plugin.lang().send(player, "slideshow-off");
            return;
        }
        painting.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, seconds);
        // Starting or changing resets the countdown to the full new length and replaces any
        // pending due time.
        due.put(painting.getUniqueId(), System.currentTimeMillis() + (long) seconds * 1000);
        plugin.lang().send(player, "slideshow-on", "time", Cycle.duration(seconds));
        player.sendMessage(status(player, painting));
    }

    /**
     * Counts candidate motifs other than the current one, using the same size mode as tick, and
     * words the count as active or paused by the flag at the painting.
     */
    String status(Player player, Painting painting) {
        List<Cycle.Variant> candidates = plugin.slideshowCandidates(
                painting, sameSize ? Cycle.Mode.SAME_SIZE : null);
        String current = ((Keyed) painting.getArt()).getKey().toString();
        long others = candidates.stream().filter(v -> !current.equals(v.key())).count();
        // Where the slideshows flag is denied, the message says the slideshow is paused.
        return plugin.lang().plain(player, plugin.flags.allowed(GalleryFlags.Key.SLIDESHOWS,
                painting.getLocation()) ? "paint.slide-candidates" : "paint.slide-paused", "count", others);
    }

    /**
     * Advances due frames whose seconds have run out, provided somebody stands near them.
     */
    void tick() {
        // While disabled nothing advances, but due entries are kept, so frames resume once a load
        // enables the feature again.
        if (!enabled || due.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Loops over a copy because entries are removed or replaced inside the loop.
        for (var e : new ArrayList<>(due.entrySet())) {
            if (now < e.getValue()) continue;

            Entity entity = plugin.owner.getServer().getEntity(e.getKey());
            // An entity that is missing, invalid or no longer sliding yields 0 and is dropped.
            int seconds = entity instanceof Painting p && p.isValid() ? seconds(p) : 0;
            if (seconds <= 0) {
                due.remove(e.getKey()); // stopped, unloaded, or gone since it was due
                continue;
            }
            // The next turn waits a full interval.
            due.put(e.getKey(), now + (long) seconds * 1000);

            // The due time has already moved on before the watcher and flag checks, so an
            // unwatched or flag-denied frame waits a full interval again rather than changing as
            // soon as a player arrives.
            Painting painting = (Painting) entity;
            if (platform.getNearbyPlayers(painting.getLocation(), range).isEmpty()) continue; // nobody watching
            if (!plugin.flags.allowed(GalleryFlags.Key.SLIDESHOWS, painting.getLocation())) continue; // flag denied here
            plugin.advance(painting,
                    sameSize ? Cycle.Mode.SAME_SIZE : null,
                    shuffle,
                    sound);
        }
    }

    /**
     * Empties the timetable; paintings come back only through scan, onLoad or set.
     */
    void clear() {
        due.clear();
    }
}
