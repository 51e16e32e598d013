/*
 * Lets players change the motif of ordinary paintings, and ties together the gallery's locks,
 * slideshows, playlists, album, exhibitions, tours and painting module. onEnable builds every
 * helper, then calls load() to push config.yml and the feature switches into them, hooks the
 * interact, place and break events into the core's stages, and starts the session, slideshow and
 * tour timers. A player changes a motif by sneak-clicking, by scrolling the hotbar after a click,
 * with a brush, from a menu or by command, and every path ends in apply(). apply() checks
 * eligibility, the lock, other plugins' protection and the candidate list before it sets the art,
 * records undo and album progress, and reports the position. The sessions map holds one scroll
 * selection per player; tick(), onScroll, onQuit and the cancel command remove entries from it.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Scrollable painting motifs backed by the internal Vystorm Core API. */
public final class GalleryPlugin implements Listener {
    /**
     * One scroll selection. lastActive drives the timeout. original is the art that "/vgallery
     * cancel" restores. last is the art the session itself set most recently, so a mismatch means
     * someone else changed the painting in between.
     */
    private record Session(UUID painting, long lastActive, Art original, Art last) {}

    /**
     * Supplies the config, data folder, logger, listener registration and the namespace for every
     * persistent-data key used here.
     */
    final JavaPlugin owner;

    /**
     * Only stores the owner; core, lang, lock and the other helpers stay null until onEnable runs.
     */
    GalleryPlugin(JavaPlugin owner) {
        this.owner = owner;
    }

    /**
     * Keyed by player UUID, so a player has at most one selection at a time; a new click or
     * placement replaces the old one.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Holds the last change each player made through apply(), so undo() can put it back; automatic
     * slideshow steps and cancel invalidate it.
     */
    private final PaintingUndo undo = new PaintingUndo();
    /** Admin-editable area flags. */
    GalleryFlags flags = GalleryFlags.NONE;
    /**
     * Assigned first in onEnable; applyRankings treats null as "not enabled yet".
     */
    private API core;
    private Lang lang;
    private TaskGroup tasks;

    /**
     * Defaults used until load() overwrites them from config.yml and the switches.
     */
    private Cycle.Mode mode = Cycle.Mode.FIT;
    /**
     * Normalised motif keys that no shuffle, menu, completion or album counts.
     */
    private Set<String> excluded = Set.of();
    /**
     * load() floors the configured seconds at 3, so the shortest timeout is 3000 ms.
     */
    private long timeoutMillis = 20_000L;
    /**
     * Compared as a square against distanceSquared, which avoids a square root on every check, and
     * handed to PaintingSight.hits as the reach.
     */
    private double maxDistance = 8.0;
    private boolean sneakFlip = true;
    private boolean sound = true;
    private boolean selectOnPlace = true;
    private boolean brush = true;
    private boolean favouritesOn = true;
	/**
	 * Upper bound handed to both the parser and the toggler for favourites, so a stored list can
	 * never grow past it.
	 */
	static final int MAX_FAVOURITES = 54;
	/**
	 * The three keys are created in onEnable from the owner's namespace and are null before that.
	 */
	private NamespacedKey favouritesKey;
    private NamespacedKey albumKey;
    private NamespacedKey brushKey;
    /**
     * Built before load() runs, because load() pushes the lock section and switches into it.
     */
    private PaintingLock lock;
	private Slideshow slideshow;
	private SlideshowPlaylist playlist;
	private Exhibitions exhibitions;
	private GuidedTours tours;
	private GalleryPanels galleryPanels;
	/**
	 * True only while protectionAllows fires its probe event, so onClick and onBrush skip that
	 * synthetic interaction.
	 */
	private boolean probing;
	/** Name filter shared by every painting's motif menu. */
	final BrowserFilter motifFilter = new BrowserFilter();
	private ExhibitionStore exhibitionStore;
	/**
	 * Null until the first load(); enabled() falls back to each feature's default while it is
	 * null.
	 */
	private Feature.Switches switches;
	static final String MIN_CORE = "0.66.0";
	private PaintFeature paint;


    /** Whether one switch is currently on, whatever state the plugin is in. */
    static boolean enabled(GalleryPlugin plugin, Feature feature) {
        // A null plugin or unread switches both give the feature's built-in default, so static
        // callers work before enable.
        Feature.Switches current = plugin == null ? null : plugin.switches;
        return current == null ? feature.defaultOn : current.on(feature);
    }

    /**
     * Instance shorthand that goes through the same null-tolerant path.
     */
    private boolean on(Feature feature) { return enabled(this, feature); }

    /** Whether any of the features is switched off; says so when one is. */
    private boolean off(CommandSender sender, Feature... features) {
        // Checks in order and stops at the first switch that is off, so the sender sees one
        // message even when several are off.
        for (Feature feature : features) {
            if (!on(feature)) { lang.send(sender, "feature-off"); return true; }
        }
        return false;
    }

    /** Whether a feature we were meant to reach is switched off. */
    private boolean needs(CommandSender sender, Feature needed) {
        // Unlike off(), names the switch path and its translated label, so the player knows which
        // other feature must be enabled.
        if (on(needed)) return false;
        lang.send(sender, "feature-needs", "switch", needed.path,
            "name", lang.plain(sender, needed.label()));
        return true;
    }

    /**
     * The order matters: the helpers that load() configures are created before it runs, and
     * listeners, timers and commands come only after settings exist.
     */
    public void onEnable() {
        // orElseThrow on the Optional fails the enable when the core API is absent, so nothing
        // below runs without it.
        core = CoreApi.api().orElseThrow();
		core.admin().updates().spigot(owner, 140049);
        // Only logs; the menus adapt elsewhere to the missing previews.
        if (!PaintingCompat.access().previews()) {
            owner.getLogger().info("Painting previews unavailable: using ordinary painting icons and readable motif names on this server.");
        }
        // Writes the bundled config.yml only when none exists yet, so an admin's edits are kept.
        owner.saveDefaultConfig();
        lang = core.lang().register(owner);
		// Whether the core advertises area flags decides which GalleryFlags implementation is
		// created.
		flags = GalleryFlags.create(CoreApi.has("area-flags"),
				core, owner, lang);
		// Exhibitions and tours each keep their own YAML file in the data folder, and both read
		// through the core's file service.
		exhibitionStore = new ExhibitionStore(owner.getDataFolder().toPath().resolve("exhibitions.yml"),
			owner.getLogger(), core.data().files());
		tours = new GuidedTours(this, core.data().files(), exhibitionStore,
			owner.getDataFolder().toPath().resolve("tours.yml"));
		exhibitions = new Exhibitions(this, core, exhibitionStore);
        brushKey = new NamespacedKey(owner, "motif");
        favouritesKey = new NamespacedKey(owner, "favourites");
        albumKey = new NamespacedKey(owner, "album");
        // The lock, slideshow, playlist and paint module must exist before load(), because it
        // configures each of them.
        lock = new PaintingLock(this, core.compat().platform());
        slideshow = new Slideshow(this, core.compat().platform());
		playlist = new SlideshowPlaylist(this);
		paint = new PaintFeature(this, core, lang);
        // First read of the settings; configLoaded is still false, so even a broken file falls
        // through to the defaults.
        load();
        // The motif screen gets the painting registry from the compatibility layer, not Bukkit's
        // registry directly.
        MotifScreen.register(core, owner, arts());

        // This registers only the @EventHandler methods onScroll and onQuit; onClick, onBrush and
        // onPlace run through the core's stages in handleSharedEvents instead.
        owner.getServer().getPluginManager().registerEvents(this, owner);
        owner.getServer().getPluginManager().registerEvents(
            new MotifMenu.Clicks(this, core.compat()), owner);
        owner.getServer().getPluginManager().registerEvents(
            new PlaylistMenu.Clicks(this, core.compat()), owner);
		owner.getServer().getPluginManager().registerEvents(exhibitions, owner);
		owner.getServer().getPluginManager().registerEvents(tours, owner);
		/* Panels when the server has them; otherwise the chest menu. */
		try {
			// Any RuntimeException here means the server has no panels, and galleryPanels then
			// stays null.
			galleryPanels = GalleryPanels.register(this, core, exhibitions,
				exhibitionStore);
		} catch (RuntimeException noPanels) {
			owner.getLogger().fine("Panels unavailable; using chest menus: " + noPanels);
		}
		// The chest-based exhibitions menu is registered only as the fallback. Its visibility
		// predicate checks the switch and permission every time a player opens the core menu.
		if (galleryPanels == null) {
			core.gui().registerMenu(owner, "exhibitions", lang.ref("exhibitions.title"),
				org.bukkit.Material.PAINTING,
				p -> on(Feature.EXHIBITIONS) && p.hasPermission("vystormgallery.use"),
				p -> exhibitions.list(p, 0), MenuCategory.COMMUNITY.group(),
				lang.ref("exhibitions.description"));
		}
		owner.getServer().getPluginManager().registerEvents(slideshow, owner);
        // The stages decide the order of the shared event handlers relative to the core's other
        // modules.
		handleSharedEvents(core.priority().stages());
		enablePainting();
        // The timers are owned by one task group. The session check runs every tick, the slideshow
        // every 20 ticks, which is one second at the normal tick rate, and the tours every 10
        // ticks.
        tasks = core.tasks().of(owner, "gallery-sessions");
        tasks.timer(1L, 1L, this::tick);
        slideshow.scan();
        tasks.timer(20L, 20L, slideshow::tick);
		tasks.timer(10L, 10L, tours::tick);
        // load() is the callback the core's config editor calls after the file is changed through
        // its screens.
        core.settings().config().register(owner, "config.yml", this::load);
		// Every Feature constant becomes an editable switch, labelled and described through the
		// language file.
		declareSwitches(core.settings().config(), owner, lang);

        // A placeholder failure is logged and ignored, so the rest of the plugin stays enabled.
        try { registerPlaceholders(core.placeholders()); } catch (RuntimeException exception) {
            owner.getLogger().log(Level.WARNING, "Placeholders not registered", exception);
        }
		/* Remember who owns listed exhibitions, so the rankings can show names
		   for players who are offline right now. */
		for (ExhibitionStore.Exhibition exhibition : exhibitionStore.all()) {
			ownerNames.computeIfAbsent(exhibition.owner(), GalleryPlugin::lookUpName);
		}
		// load() skipped applyRankings during enable because this flag was still false, so the
		// rankings are applied here once the cache is full.
		rankingsReady = true;
		applyRankings();
		// Commands come last, so their handlers never see an uninitialised field.
		registerCommands();
    }

	/** The community-painting module, exposed to the modules that host it. */
	PaintFeature paint() { return paint; }

	/** Enables the painting module with its panels or chest menu and the screen editor. */
	private void enablePainting() {
		// Uses the same stage registry as the gallery's own handlers.
		paint.enable(core.priority().stages());
		/* Without the panels the chest menu answers. */
		try {
			// Mirrors the exhibitions setup: a RuntimeException leaves paint.panels null and the
			// chest menu is registered below.
			paint.panels = PaintPanels.register(this, core, paint);
		} catch (RuntimeException noPanels) {
			owner.getLogger().fine("Paint panels unavailable; using chest menus: " + noPanels);
		}
		if (paint.panels == null) {
			core.gui().registerMenu(owner, "artworks", lang.ref("paint.menu-mine"),
				org.bukkit.Material.FILLED_MAP,
				p -> on(Feature.PAINTING) && p.hasPermission("vystormgallery.paint"),
				p -> paint.menus.mine(p, 0), MenuCategory.COMMUNITY.group(),
				lang.ref("paint.menu-description"));
		}
		/* The screen editor is optional. */
		try {
			// LinkageError is caught as well, so a server missing the classes the screen editor
			// needs still enables the rest.
			paint.screen = new PaintScreen(this, core, paint);
		} catch (RuntimeException | LinkageError noScreen) {
			owner.getLogger().fine("Screen editor unavailable: " + noScreen);
		}
	}

	/** Cached names of exhibition owners for the rankings. */
	private final java.util.Map<UUID, String> ownerNames = new java.util.concurrent.ConcurrentHashMap<>();
	/** Set once the exhibitions are loaded at enable. */
	private boolean rankingsReady;
	/**
	 * Set after the first logged refusal and never cleared, so later reloads that are refused
	 * again stay quiet.
	 */
	private boolean rankingsRefused;

	/** Looked up once for a player who is not online. */
	private static String lookUpName(UUID id) {
		// With no known name, the first eight characters of the UUID string are shown, for example
		// "123e4567" for "123e4567-e89b-…".
		String name = Bukkit.getOfflinePlayer(id).getName();
		return name == null ? id.toString().substring(0, 8) : name;
	}

	/** Names for the rankings; online players refresh the cache. */
	String rankingName(UUID id) {
		// An online player's current name always wins and also overwrites the cached one, so
		// renames show up.
		Player online = Bukkit.getPlayer(id);
		if (online != null) {
			ownerNames.put(id, online.getName());
			return online.getName();
		}
		// Falls back to the same eight-character UUID prefix that lookUpName uses.
		return ownerNames.getOrDefault(id, id.toString().substring(0, 8));
	}

	/** Offer the rankings if they are switched on and the server takes them;
	    the first refusal is logged. */
	void applyRankings() {
		// Without core, which onEnable sets first, there is nothing to offer yet.
		if (core == null) return;
		// The exhibitions and names are passed as suppliers and functions, so the rankings read
		// the current store each time, not a snapshot taken here.
		Throwable refused = rankings(CoreApi.has("placeholder-rankings"),
			owner, core::placeholders,
			on(Feature.RANKINGS) && on(Feature.EXHIBITIONS),
			() -> exhibitionStore == null ? java.util.List.of() : exhibitionStore.all(),
			this::rankingName, key -> lang == null ? key : lang.ref(key));
		// A refusal is logged once per run; success and unsupported cores both return null and log
		// nothing.
		if (refused != null && !rankingsRefused) {
			rankingsRefused = true;
			java.util.logging.Logger log = owner.getLogger();
			if (log != null) log.warning("Rankings not offered: " + refused);
		}
	}

	/** Offer the rankings; returns the failure, or null when they were offered
	    or the core does not support them. */
	static Throwable rankings(boolean coreHasRankings, Plugin plugin,
			java.util.function.Supplier<PlaceholderInterface> registry, boolean on,
			java.util.function.Supplier<java.util.Collection<ExhibitionStore.Exhibition>> exhibitions,
			java.util.function.Function<UUID, String> names,
			java.util.function.UnaryOperator<String> ref) {
		// A core without the capability is not treated as a failure, so nothing gets logged.
		if (!coreHasRankings) return null;
		try {
			GalleryRankings.apply(plugin, registry.get(), on, exhibitions, names, ref);
			return null;
		} catch (RuntimeException | LinkageError refused) {
			return refused;
		}
	}

	/** Show the tutorial item when the switch is on, take it away when off. */
	void registerTutorial() {
		// Follows the TUTORIAL switch, which the gallery switch also turns off, and removes the
		// tutorial menu entry when it is off.
		if (!switches.on(Feature.TUTORIAL)) {
			core.gui().unregisterMenu(owner, "tutorial");
			return;
		}
		try {
			// A core that cannot register the tutorial only produces a fine-level log line.
			core.registerTutorial(owner);
		} catch (RuntimeException noTutorial) {
			owner.getLogger().fine("Tutorial not registered: " + noTutorial);
		}
	}

	/** Declare the feature switches so admins can see and change them in the
	    config screens instead of editing the file. */
	static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
		// Iterates all Feature values, so a new constant appears in the editor without changes
		// here.
		for (Feature feature : Feature.values()) {
			config.feature(plugin, feature.path, lang.ref(feature.label()),
				lang.ref(feature.description()));
		}
	}

    private void registerCommands() {
        // The same spec serves execution, help and tab completion.
        core.command().register(owner, lang, commandSpec(this));
    }

    /** Publish gallery values as placeholders. */
    void registerPlaceholders(PlaceholderInterface registry) {
		// The anonymous Source calls back into this instance, so placeholders always see the
		// current switches, album data and tours, never a copy.
		GalleryPlaceholders.register(registry, owner, new GalleryPlaceholders.Source() {
			@Override public boolean on(Feature feature) { return GalleryPlugin.this.on(feature); }
			@Override public MotifAlbum album(Player player) { return GalleryPlugin.this.album(player); }
			@Override public List<Cycle.Variant> motifs() { return collectible(); }
			@Override public java.util.Collection<ExhibitionStore.Exhibition> exhibitions() {
				// Before the store exists, placeholders see no exhibitions instead of failing.
				return exhibitionStore == null ? List.of() : exhibitionStore.all();
			}
			@Override public boolean touring(Player player) {
				return tours != null && tours.touring(player);
			}
		}, key -> lang == null ? key : lang.ref(key));
	}

    public void onDisable() {
		// The paint module's screens and panels close before the module itself is disabled.
		if (paint != null) {
			if (paint.screen != null) paint.screen.closeAll();
			if (paint.panels != null) paint.panels.close();
			paint.disable();
		}
		// Nulled so the menu and browser methods fall back to chest menus if anything calls them
		// after disable.
		if (galleryPanels != null) { galleryPanels.close(); galleryPanels = null; }
		if (tours != null) tours.close();
		// Sessions and undo live only in memory, so a disable drops every open selection and
		// stored undo.
		sessions.clear();
		undo.clear();
        if (slideshow != null) slideshow.clear();
        // Stops the config editor from calling load() on a plugin that is gone.
        if (core != null) core.settings().config().unregister(owner);
    }

    /** The YAML problem found in config.yml at the last read, or null. */
    private String configProblem;
    /** Whether a config has been loaded yet. */
    private boolean configLoaded;

    /** Read config.yml, but never throw away working settings for a file that
        does not parse. Returns whether the file was read again. */
    boolean readConfig() {
        // The file is parsed separately before reloadConfig, so a syntax error never replaces the
        // settings already in memory.
        configProblem = YamlCheck.problem(new File(owner.getDataFolder(), "config.yml"));
        if (configProblem != null) {
            owner.getLogger().severe("config.yml has a YAML error at " + configProblem
                + ". The file was left unchanged; "
                + (configLoaded ? "the last working settings stay in use."
                : "the default settings are used.") + " Fix it and run /vgallery reload.");
            // On the very first load, load() still continues with this false result and applies
            // the defaults owner.getConfig() already holds.
            return false;
        }
        owner.reloadConfig();
        return true;
    }

    private void load() {
        // A broken file on a later reload returns here, so every setting, switch and helper keeps
        // its previous state.
        if (!readConfig() && configLoaded) return;
        configLoaded = true;
        // The previous switches decide whether the tutorial is re-registered and whether the
        // command list is resent.
        Feature.Switches before = switches;
        switches = Feature.Switches.read(owner.getConfig());
        /* Picks up translations copied in since the last reload. */
        if (lang != null) lang.reload();
        // The first load always registers the tutorial; later loads touch it only when the
        // TUTORIAL switch flips.
        if (before == null || before.on(Feature.TUTORIAL) != switches.on(Feature.TUTORIAL)) registerTutorial();
		/* "same-size", or the resize switch off, keeps each painting's size;
		   anything else uses the fitted cycles. */
		mode = mode(owner.getConfig().getString("mode", "fit"), switches);
        excluded = excluded(owner.getConfig().getStringList("excluded"), switches);
        // The multiplication is done in long, so large values cannot overflow; for example 1
        // becomes 3 seconds and 3000 ms, and 20 becomes 20000 ms.
        timeoutMillis = Math.max(3, owner.getConfig().getInt("scroll-timeout-seconds", 20)) * 1000L;
        double configuredDistance = owner.getConfig().getDouble("max-distance", 8.0);
        // NaN or infinity falls back to 8 blocks, and anything finite is raised to at least 2, so
        // 0.5 becomes 2.0.
        maxDistance = Double.isFinite(configuredDistance) ? Math.max(2.0, configuredDistance) : 8.0;
        sneakFlip = on(Feature.SNEAK_FLIP);
        sound = on(Feature.SOUND);
		// Selecting on placement opens a scroll session, so it depends on the scroll switch as
		// well.
		selectOnPlace = on(Feature.SELECT_ON_PLACE) && on(Feature.SCROLL);
        brush = on(Feature.BRUSH);
		favouritesOn = on(Feature.FAVOURITES);
        lock.load(owner.getConfig().getConfigurationSection("lock"));
        // The lock receives its three switches separately from its config section.
        lock.switches(on(Feature.LOCK), on(Feature.LOCK_BREAK), on(Feature.LOCK_EXPLOSIONS));
        slideshow.load(owner.getConfig().getConfigurationSection("slideshow"));
        slideshow.enabled(on(Feature.SLIDESHOW));
		// The null checks let load() run even when these helpers are not built yet.
		if (paint != null) paint.load(owner.getConfig());
		if (exhibitionStore != null) exhibitionStore.limits(
			owner.getConfig().getInt("exhibitions.max-per-owner", ExhibitionStore.DEFAULT_PER_OWNER),
			owner.getConfig().getInt("exhibitions.max-paintings", ExhibitionStore.DEFAULT_PAINTINGS));
		// Turning scrolling off drops open selections at once, instead of waiting for the timeout.
		if (!on(Feature.SCROLL)) sessions.clear();
		// Turning tours off ends any tours that are running.
		if (tours != null && !tours.enabled()) tours.endAll();
		if (rankingsReady) applyRankings();
        // The command tree is resent only when a reload changed a switch; the first load has no
        // previous switches to compare.
        if (before != null && !before.equals(switches)) {
            try { core.command().refresh(); } catch (RuntimeException exception) {
                owner.getLogger().log(Level.WARNING, "Command list not sent again", exception);
            }
        }
    }

	/** The shuffle mode: without the resize switch every cycle keeps the
	    painting's size, whatever the file says. */
	static Cycle.Mode mode(String configured, Feature.Switches switches) {
		// For example: RESIZE off with "fit" gives SAME_SIZE; RESIZE on with "Same-Size" also
		// gives SAME_SIZE, since the comparison ignores case; RESIZE on with any other text,
		// unknown words included, gives FIT.
		return !switches.on(Feature.RESIZE) || "same-size".equalsIgnoreCase(configured)
			? Cycle.Mode.SAME_SIZE : Cycle.Mode.FIT;
	}

	/** Motif keys a shuffle may never offer — none at all with the feature off. */
	static Set<String> excluded(java.util.List<String> configured, Feature.Switches switches) {
		if (!switches.on(Feature.EXCLUDED)) return Set.of();
		Set<String> keys = new HashSet<>();
		// Each entry goes through Cycle.key, the normaliser pick() uses, so config entries match
		// the keys the rest of the code compares; duplicates collapse in the set.
		for (String key : configured) keys.add(Cycle.key(key));
		// Immutable, so later callers cannot change the live exclusion list.
		return Set.copyOf(keys);
    }

	static org.bukkit.Registry<Art> arts() {
		// All motif lookups go through the compatibility layer's registry, never Bukkit's registry
		// directly.
		return PaintingCompat.access().arts();
	}

	static Cycle.Variant variant(Art art) {
		// A variant is the namespaced key string plus the motif's width and height; both candidate
		// filtering and album size groups work on these three values.
		return new Cycle.Variant(((Keyed) art).getKey().toString(),
			PaintingCompat.access().width(art), PaintingCompat.access().height(art));
	}

    /** Hooks the shared events into the core's event stages. */
	void handleSharedEvents(EventStages stages) {
		// Breaking reaches only the lock, at the protection stage, so it can refuse before other
		// handlers act.
		stages.handle(owner, HangingBreakEvent.class, EventStage.PROTECT, lock::onBreak);
		// Both interact handlers see every right click on an entity; each returns early unless the
		// held item is the one it handles.
		stages.handle(owner, PlayerInteractEntityEvent.class, EventStage.ACT, this::onClick);
		stages.handle(owner, PlayerInteractEntityEvent.class, EventStage.ACT, this::onBrush);
		// Placement is only observed, since onPlace never cancels.
		stages.handle(owner, HangingPlaceEvent.class, EventStage.OBSERVE, this::onPlace);
	}

    public void onClick(PlayerInteractEntityEvent event) {
        // Skips the synthetic interaction that protectionAllows fires, so asking other plugins
        // cannot flip or select anything.
        if (probing) return;
        // Off-hand events are skipped, so a single click is not handled twice.
        if (event.getHand() != EquipmentSlot.HAND
            || !(event.getRightClicked() instanceof Painting painting)) return;
        if (!enabled(this, Feature.GALLERY)) return;
        Player player = event.getPlayer();
        /* Clicks only matter for sneak-flipping or scroll selection. */
        if ((!player.isSneaking() || !sneakFlip) && !on(Feature.SCROLL)) return;
        Session selecting = sessions.get(player.getUniqueId());
        Material held = player.getInventory().getItemInMainHand().getType();
        // Continues only with an empty hand, or with a painting item when the clicked painting is
        // the one already selected. Any other item, a brush for example, is left to onBrush.
        // Spectators never continue.
        if (!held.isAir() && (held != Material.PAINTING || selecting == null
            || !selecting.painting().equals(painting.getUniqueId())) || player.getGameMode() == GameMode.SPECTATOR) return;
        if (!player.hasPermission("vystormgallery.use")) return;
		if (!flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;
        // The vanilla interaction is cancelled as soon as the click is ours, even if the lock then
        // refuses.
        event.setCancelled(true);
        if (!lock.check(player, painting)) return;
        Session current = sessions.get(player.getUniqueId());
        // A sneak-flip moves one step forward without preview, so the sound plays for everyone
        // nearby.
        if (player.isSneaking() && sneakFlip) {
            flip(player, painting, 1, false);
            return;
        }
        /* A second click on the selected painting keeps the motif it shows. */
        if (current != null && current.painting().equals(painting.getUniqueId())) {
            sessions.remove(player.getUniqueId());
			core.compat().platform().sendActionBar(player,
                lang.component(player, "kept", "art", title(painting.getArt())));
            if (sound) painting.getWorld().playSound(painting.getLocation(), Sound.ENTITY_PAINTING_PLACE, 0.7f, 1.0f);
            return;
        }
        // Other plugins' protection is asked only when a new selection would start; keeping a
        // motif changes nothing.
        if (!mayInteract(player, painting)) return;
        /* A painting with nothing to offer starts no session. */
        int options = Cycle.candidates(all(), variant(painting.getArt()), mode, excluded).size();
        if (options <= 1) {
			core.compat().platform().sendActionBar(player, lang.component(player, "no-options"));
            return;
        }
        // original and last both start as the current art; scrolling then updates only last and
        // lastActive.
        sessions.put(player.getUniqueId(), new Session(painting.getUniqueId(),
            System.currentTimeMillis(), painting.getArt(), painting.getArt()));
		core.compat().platform().sendActionBar(player, lang.component(player, "scroll-hint",
            "count", Integer.toString(options)));
    }

    /**
     * ignoreCancelled skips slot changes that another plugin has already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onScroll(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // A selection left over after scrolling was switched off is dropped at the next slot
        // change.
        if (!on(Feature.SCROLL)) { sessions.remove(player.getUniqueId()); return; }
        int direction = Cycle.scroll(event.getPreviousSlot(), event.getNewSlot());
        // A zero direction ends the selection without changing anything, and the slot change goes
        // through.
        if (direction == 0) {
            sessions.remove(player.getUniqueId());
            return;
        }

		Entity entity = core.compat().platform().getEntity(player.getWorld(), session.painting());
        boolean expired = System.currentTimeMillis() - session.lastActive() > timeoutMillis;
        // Ends the selection if the painting is gone, the timeout has passed, the player is no
        // longer eligible or no longer holds the lock, or is in another world, too far away, not
        // looking at the painting or outside the area flag.
        if (!(entity instanceof Painting painting) || expired || !eligible(player, painting)
            || !lock.canEdit(player, painting)
            || !Objects.equals(painting.getLocation().getWorld(), player.getWorld())
            || painting.getLocation().distanceSquared(player.getLocation())
				> maxDistance * maxDistance || !PaintingSight.hits(player, painting, maxDistance) || !flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) {
            sessions.remove(player.getUniqueId());
            return;
        }

        // Cancelling the event keeps the held slot where it was, so scrolling changes the painting
        // instead of the player's item.
        event.setCancelled(true);
        // If the painting no longer shows what this session set, someone else changed it, and the
        // selection ends without a flip.
        if (!painting.getArt().equals(session.last())) {
            sessions.remove(player.getUniqueId());
            return;
        }
        // preview is true, so the flip sound plays only to the scrolling player.
        flip(player, painting, direction, true);
        // Recording the new art as last keeps the next scroll's check in step, and the fresh
        // timestamp restarts the timeout.
        sessions.put(player.getUniqueId(), new Session(session.painting(), System.currentTimeMillis(),
            session.original(), painting.getArt()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Per-player menu filters, panel state, the selection and the undo entry are all dropped
        // on quit.
        motifFilter.forget(event.getPlayer().getUniqueId());
		exhibitions.filter.forget(event.getPlayer().getUniqueId());
		if (galleryPanels != null) galleryPanels.forget(event.getPlayer().getUniqueId());
		sessions.remove(event.getPlayer().getUniqueId());
		undo.forget(event.getPlayer().getUniqueId());
		/* Keeps an exhibition owner's name resolvable once they are gone. */
		java.util.UUID id = event.getPlayer().getUniqueId();
		// The leaving name is cached only for players who own a listed exhibition, so rankings can
		// name them while they are offline.
		if (ownerNames != null && exhibitionStore != null
			&& exhibitionStore.all().stream().anyMatch(e -> e.owner().equals(id))) {
			ownerNames.put(id, event.getPlayer().getName());
		}
	}

	public void onPlace(HangingPlaceEvent event) {
		// Only paintings placed by a player are handled; placements with no player are ignored.
		if (!(event.getEntity() instanceof Painting painting) || event.getPlayer() == null) return;
		// The lock learns who placed the painting whenever the gallery is on, even if the steps
		// below return.
		if (enabled(this, Feature.GALLERY)) lock.placed(event.getPlayer(), painting);
		// Nothing else to do when neither selecting on place nor the album needs the painting.
		if (!selectOnPlace && !albumEnabled()) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("vystormgallery.use")) return;
		/* Waits a tick so the placed painting shows its motif. */
		tasks.later(1L, () -> {
			if (!painting.isValid() || !player.isOnline()) return;
			// The album records the placed motif even when auto-selection is off or opted out.
			discover(player, painting.getArt());
			// The key is toggled by "/vgallery autoselect"; only whether it is present matters.
			if (!selectOnPlace || player.getPersistentDataContainer()
				.has(new NamespacedKey(owner, "skip-auto-select"))) return;
			// The silent check is used here because the player did not ask for anything, so a
			// denied area gives no message.
			if (!flags.allowed(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;
			// Same rule as a click: a painting with a single option gets no selection.
			int options = Cycle.candidates(all(), variant(painting.getArt()), mode, excluded).size();
			/* Nothing to choose between: no session. */
			if (options <= 1) return;
			sessions.put(player.getUniqueId(), new Session(painting.getUniqueId(),
				System.currentTimeMillis(), painting.getArt(), painting.getArt()));

			core.compat().platform().sendActionBar(player, lang.component(player, "scroll-hint",
				"count", Integer.toString(options)));
		});
    }

    public void onBrush(PlayerInteractEntityEvent event) {
        if (probing) return;
        // Only a main-hand click on a painting with the brush switch on gets past this point.
        if (!brush || event.getHand() != EquipmentSlot.HAND
            || !(event.getRightClicked() instanceof Painting painting)) return;
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool.getType() != Material.BRUSH || !player.hasPermission("vystormgallery.use")) return;
        if (player.getGameMode() == GameMode.SPECTATOR) return;
		// The area flag is checked here only for pasting; copying is checked below through
		// eligibility, the lock and protection.
		if (!player.isSneaking() && !flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;
        // Cancelled before the copy or paste, so the brush's vanilla behaviour does not run on the
        // painting.
        event.setCancelled(true);
        /* A brush stashes one motif and replaces another, so shift-click is not a
           way around the lock either way. */
        if (player.isSneaking()) {
            if (!eligible(player, painting) || !lock.check(player, painting) || !mayInteract(player, painting)) return;
            String key = ((Keyed) painting.getArt()).getKey().toString();
            core.compat().platform().editMeta(tool, meta -> {
                PlatformCompatInterface compat = core.compat().platform();
                List<Component> existing = compat.lore(meta);
                // The lore is copied into a mutable list, since the meta's list may be missing or
                // read-only.
                List<Component> lore = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
                PersistentDataContainer data = meta.getPersistentDataContainer();
                /* The line we added last time is recognised by our own mark,
                   removed, and written again at the end. */
                NamespacedKey marker = new NamespacedKey(owner, "motif-lore");
                // The mark holds the plain text of the line written last time, and the first lore
                // line whose plain text equals it is removed.
                String previous = data.get(marker, PersistentDataType.STRING);
                PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
                if (previous != null) {
                    for (int i = 0; i < lore.size(); i++) {
                        if (plain.serialize(lore.get(i)).equals(previous)) { lore.remove(i); break; }
                    }
                } else if (data.has(brushKey) && lore.size() == 1) {
                    /* A brush without the mark: its single lore line goes if it
                       is exactly the line for the stored motif. */
                    String old = data.get(brushKey, PersistentDataType.STRING);
                    NamespacedKey oldKey = old == null ? null : NamespacedKey.fromString(old);
                    Art prior = oldKey == null ? null : arts().get(oldKey);
                    if (prior != null && plain.serialize(lore.getFirst()).equals(
                        plain.serialize(lang.component(player, "brush-lore", "art",
                            title(prior))))) lore.clear();
                }
                Component line = lang.component(player, "brush-lore",
                    "art", title(painting.getArt())
                ).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
				lore.add(line);
				core.compat().platform().lore(meta, lore);
				// The motif key and the mark for the new line are written together, so the next
				// copy can find and replace this line.
				data.set(brushKey, PersistentDataType.STRING, key);
                data.set(marker, PersistentDataType.STRING, plain.serialize(line));
            });
			core.compat().platform().sendActionBar(player, lang.component(player, "brush-copied",
				"art", title(painting.getArt())));
            return;
        }
        /* A stored key that no longer names a motif counts as empty. */
        String stored = tool.hasItemMeta() ? tool.getItemMeta().getPersistentDataContainer()
            .get(brushKey, PersistentDataType.STRING) : null;
        // A malformed key makes fromString return null, and a key the registry no longer knows
        // gives null from get; both count as empty.
        NamespacedKey storedKey = stored == null ? null : NamespacedKey.fromString(stored);
        Art art = storedKey == null ? null : arts().get(storedKey);
		if (art == null) { core.compat().platform().sendActionBar(player, lang.component(player, "brush-empty")); return; }
        // Pasting the motif the painting already shows, or being refused by the lock, returns
        // without a further message.
        if (art.equals(painting.getArt()) || !lock.check(player, painting)) return;
        // apply also returns false when the motif is not a candidate for this painting's size and
        // mode, which the player sees as "does not fit".
        if (!apply(player, painting, art))
            core.compat().platform().sendActionBar(player, lang.component(player, "does-not-fit", "art", title(art)));
    }

    /** The painting the player stands in front of, within touching distance. */
    Painting lookedAt(Player player) { return PaintingSight.target(player, player.getEyeLocation(), 6.0); }

    private void random(Player player) {
        Painting painting = lookedAt(player);
        if (painting == null) { lang.send(player, "look-at-painting"); return; }
        random(player, painting);
    }

    /** Put a random other motif up. Landing on the motif it already shows does
        not count as a change. */
    void random(Player player, Painting painting) {
		if (!flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;
        if (!lock.check(player, painting)) return;
        // Copied into a new list, since Collections.shuffle needs a mutable one.
        List<Cycle.Variant> list = new ArrayList<>(Cycle.candidates(all(), variant(painting.getArt()), mode, excluded));
        Collections.shuffle(list);
		org.bukkit.Registry<Art> registry = arts();
        // Tries the motifs in random order and stops at the first that apply accepts; skipping the
        // current motif means a random pick always changes something.
        for (Cycle.Variant next : list) {
            Art art = registry.get(NamespacedKey.fromString(next.key()));
            if (art != null && !art.equals(painting.getArt()) && apply(player, painting, art)) return;
        }
		// Reached when every candidate was the current motif, unknown to the registry or refused
		// by apply.
		core.compat().platform().sendActionBar(player, lang.component(player, "no-options"));
    }

    /** One page for the gallery's tools. Sides that are switched off are not
        offered. */
    void hub(Player player) {
        if (!enabled(this, Feature.GALLERY)) return;
        if (!player.hasPermission("vystormgallery.use")) return;
        // Only sides the player may use are offered; the /vmenu button is always there.
        java.util.ArrayList<DialogButton> buttons = new java.util.ArrayList<>();
        if (albumEnabled()) buttons.add(new DialogButton(lang.component(player, "album.title"), (p, r) -> openAlbum(p)));
        if (on(Feature.EXHIBITIONS)) buttons.add(new DialogButton(lang.component(player, "exhibitions.title"),
            (p, r) -> exhibitions.list(p, 0)));
        if (paint.on() && player.hasPermission("vystormgallery.paint")) {
            buttons.add(new DialogButton(lang.component(player, "paint.menu-mine"),
                (p, r) -> paint.menus.openMine(p)));
        }
        // A report button appears only when the painting module offers an artwork this player may
        // report.
        Artwork target = paint.reportable(player);
        if (target != null) {
            buttons.add(new DialogButton(lang.component(player, "qol.report", "name", target.name,
                "artist", target.artistName), (p, r) -> paint.askReport(p, target)));
        }
        buttons.add(new DialogButton(Component.text("/vmenu"), (p, r) -> p.performCommand("vmenu")));
        // The predicate is checked again while the dialog is open, so a player who loses the
        // permission, or a server that switches the gallery off, cannot act through a stale hub.
        core.dialogs().open(owner, player, new DialogRequest(lang.component(player, "qol.hub"),
            List.of(), List.of(), buttons, p -> p.isOnline() && enabled(this, Feature.GALLERY) && p.hasPermission("vystormgallery.use"),
            () -> {}, lang.plain(player, "album.close"), 1));
    }

    private void menu(Player player) {
        Painting painting = lookedAt(player);
        if (painting == null) { lang.send(player, "look-at-painting"); return; }
        openMenu(player, painting, -1);
    }

    /** Opens the motif browser in panels when they are available, otherwise as
        a chest. */
    void openMenu(Player player, Painting painting, int page) {
        // Panels return false when they cannot show the browser, and the chest menu then opens in
        // their place.
        if (galleryPanels != null && galleryPanels.openMotifs(player, painting, page)) return;
        openChestMenu(player, painting, page);
    }

    /** The motif browser as a chest menu, also the fallback for panels. */
    void openChestMenu(Player player, Painting painting, int page) {
        // With favourites switched off, an empty set is passed, so no motif is marked or sorted
        // first.
        Set<String> favourites = favouritesOn ? favourites(player) : Set.of();
        List<Cycle.Variant> list = filteredMotifs(player, painting);
        // The chest receives the filtered list, the current key for highlighting, the control
        // buttons and the album (null when the album is off).
        player.openInventory(MotifMenu.build(core.compat().platform(), lang, player, painting.getUniqueId(),
            list, variant(painting.getArt()).key(), arts(), controls(player, painting), page, favourites,
            favouritesOn, albumEnabled() ? album(player) : null));
    }

    /** Resets the exhibition browser in the panels, if they are in use. */
    void resetExhibitionBrowser(Player p) { if (galleryPanels != null) galleryPanels.resetBrowser(p); }

    /** Panel view of a listed exhibition, if the panels are on offer; the chest
        menus answer for it otherwise. */
    boolean openExhibitionPanel(Player player, UUID exhibition, int page) {
        // False when panels are missing or refused, so the caller falls back to chests.
        return galleryPanels != null && galleryPanels.openExhibitions(player, exhibition, page);
    }

    /** The browser's candidate order: every match, favourites first. Shared with
        the panels so both render the same sequence. */
    List<Cycle.Variant> motifCandidates(Player player, Painting painting) {
        // Candidates for the current painting, reordered by Cycle.favouritesFirst using this
        // player's favourites.
        return Cycle.favouritesFirst(Cycle.candidates(all(), variant(painting.getArt()), mode, excluded),
            favouritesOn ? favourites(player) : Set.of());
    }

    /** Candidates matching the player's filter by key, readable name or translated title. */
    List<Cycle.Variant> filteredMotifs(Player p, Painting painting) {
        // Without an active filter the full candidate list is returned unchanged.
        List<Cycle.Variant> candidates = motifCandidates(p, painting);
        if (!motifFilter.active(p)) return candidates;
        return candidates.stream().filter(v -> {
            // A motif matches on its raw key or its readable name. Only if both miss is its title
            // rendered in the player's locale and tried, so players can search in their own
            // language.
            if (motifFilter.matches(p, v.key())
                || motifFilter.matches(p, Cycle.pretty(v.key()))) return true;
            Art art = arts().get(NamespacedKey.fromString(v.key()));
            return art != null && motifFilter.matches(p, PlainTextComponentSerializer
                .plainText().serialize(GlobalTranslator.render(title(art),
                    core.compat().platform().locale(p))));
        }).toList();
    }

    /** Lets the player change the motif filter, then reopens the menu on its first page. */
    void filterMotifs(Player p, UUID id) {
        // The first lambda keeps the prompt valid only while the motif menu is on and the painting
        // still passes the panel checks. The second reopens on page 0, since the old page number
        // may not exist in the filtered list.
        motifFilter.change(this, core, p, who -> on(Feature.MOTIF_MENU)
                && panelPainting(who, id) != null, () -> {
            Painting painting = panelPainting(p, id);
            if (painting == null) return;
            if (galleryPanels != null) galleryPanels.resetMotifs(p);
            openMenu(p, painting, 0);
        });
    }

    /** Server-checked painting lookup for panel actions. */
    Painting panelPainting(Player player, UUID id) {
        // Null covers a missing id, a disabled plugin or an offline player before the entity is
        // even looked up.
        if (id == null || !owner.isEnabled() || !player.isOnline()) return null;
        Entity entity = core.compat().platform().getEntity(player.getWorld(), id);
        // The painting must exist, pass the baseline checks, share the player's world and be
        // within maxDistance; any failure gives null.
        return entity instanceof Painting painting && eligible(player, painting)
                && player.getWorld().equals(painting.getWorld())
                && !(painting.getLocation().distanceSquared(player.getLocation())
                > maxDistance * maxDistance) ? painting : null;
    }

    Slideshow slideshow() { return slideshow; }

	boolean favouritesEnabled() { return favouritesOn; }

	Set<String> favourites(Player player) {
		// Favourites are stored on the player as one comma-separated string and parsed with the
		// same cap.
		return Cycle.parseFavourites(player.getPersistentDataContainer()
			.get(favouritesKey, PersistentDataType.STRING), MAX_FAVOURITES);
	}

	void toggleFavourite(Player player, String key) {
		Set<String> favourites = favourites(player);
		boolean had = favourites.contains(key);
		// A false result means the set is already at the cap and the key was not in it, so nothing
		// is saved.
		if (!Cycle.toggleFavourite(favourites, key, MAX_FAVOURITES)) {
			core.compat().platform().sendActionBar(player, lang.component(player, "favourite-full", "max",
				Integer.toString(MAX_FAVOURITES)));
			return;
		}
		// An empty set removes the key instead of storing an empty string.
		if (favourites.isEmpty()) player.getPersistentDataContainer().remove(favouritesKey);
		else player.getPersistentDataContainer().set(favouritesKey, PersistentDataType.STRING,
			String.join(",", favourites));
		Art art = arts().get(NamespacedKey.fromString(key));
		// A key the registry no longer knows is still named, using its readable form.
		Component name = art == null ? Component.text(Cycle.pretty(key)) : title(art);
		core.compat().platform().sendActionBar(player, lang.component(player, had ? "favourite-removed"
			: "favourite-added", "art", name));
	}

    /** The menu's control buttons for this painting, each shown only when the
        player may use it. */
    private List<MotifMenu.Control> controls(Player player, Painting painting) {
        List<MotifMenu.Control> controls = new ArrayList<>();
        if (lock.enabled() && player.hasPermission("vystormgallery.lock")) {
            boolean locked = lock.owner(painting) != null;
            // Unlocked paintings show the lock hint. A locked painting shows the unlock hint to
            // those who can edit it and the "locked" hint to everyone else.
            String lore = !locked ? "menu-lock-lore"
                : lock.canEdit(player, painting) ? "menu-unlock-lore" : "menu-locked-lore";
            controls.add(new MotifMenu.Control("lock", MotifMenu.button(core.compat().platform(), lang, player,
                locked ? Material.IRON_BARS : Material.TRIPWIRE_HOOK,
                locked ? "menu-locked" : "menu-lock", lore, "owner", lock.ownerName(painting))));
        }
        if (slideshow.enabled() && player.hasPermission("vystormgallery.slideshow")) {
            // A positive value means the slideshow is running on this painting.
            int seconds = slideshow.seconds(painting);
            controls.add(new MotifMenu.Control("slideshow", MotifMenu.button(core.compat().platform(), lang, player,
                seconds > 0 ? Material.CLOCK : Material.ITEM_FRAME,
                seconds > 0 ? "menu-slideshow-on" : "menu-slideshow-off",
                seconds > 0 ? "menu-slideshow-on-lore" : "menu-slideshow-off-lore",
                "time", Cycle.duration(seconds > 0 ? seconds : slideshow.interval(painting)) + " · "
                    + slideshow.status(player, painting),
                /* The interval a click would switch to. */
                "next", Cycle.duration(slideshow.nextInterval(
                    seconds > 0 ? seconds : slideshow.interval(painting))))));
        }
        // Needs the playlists switch, the slideshow switch and the slideshow permission.
        if (playlistsAvailable(player)) {
            controls.add(new MotifMenu.Control("playlist", MotifMenu.button(core.compat().platform(), lang, player,
                Material.WRITABLE_BOOK, "menu-playlist", "menu-playlist-lore",
                "count", Integer.toString(playlist.read(painting).size()))));
        }
        // Random is always offered; undo only with its switch on.
        controls.add(new MotifMenu.Control("random", MotifMenu.button(core.compat().platform(), lang, player,
            Material.ENDER_EYE, "menu-random", "menu-random-lore")));
		if (undoAvailable()) {
            controls.add(new MotifMenu.Control("undo", MotifMenu.button(core.compat().platform(), lang, player,
                Material.RECOVERY_COMPASS, "menu-undo", "menu-undo-lore")));
        }
        controls.add(new MotifMenu.Control("hub", MotifMenu.button(core.compat().platform(), lang, player,
            Material.BOOK, "qol.hub", "qol.hub-lore")));
        controls.add(new MotifMenu.Control("filter", MotifMenu.button(core.compat().platform(), lang, player,
            Material.SPYGLASS, motifFilter.label(player), "qol.filter-prompt")));
        return controls;
    }

    /** A control button clicked in the menu, acting only on the painting the menu
        names. Menus that follow are opened one tick later. */
    void control(Player player, UUID paintingId, String id, boolean right, int page) {
        // Every button is checked against the painting the menu names, not the one the player
        // looks at now.
        Entity entity = core.compat().platform().getEntity(player.getWorld(), paintingId);
        if (!(entity instanceof Painting painting) || !painting.isValid()) {
            player.closeInventory();
            return;
        }
        // A player who walked out of range has the menu closed, and the button does nothing.
        if (painting.getLocation().distanceSquared(player.getLocation())
                > maxDistance * maxDistance) {
            player.closeInventory();
            lang.send(player, "ended");
            return;
        }
        switch (id) {
            case "filter" -> filterMotifs(player, paintingId);
            case "hub" -> hub(player);
            // Both close the chest first; undo is checked again because the switch may have
            // changed since the menu opened.
            case "random", "undo" -> {
                player.closeInventory();
                if (id.equals("random")) random(player, painting);
                else if (undoAvailable()) undo(player, painting);
            }
            default -> {
                // The playlist chest opens one tick later, after the current click has finished,
                // and only if the player and painting are still there.
                if (id.equals("playlist")) tasks.later(1L, () -> {
                    if (player.isOnline() && painting.isValid())
                        openPlaylistChest(player, painting, 0);
                });
                else {
                    // Any id other than lock goes to the slideshow, with the click side passed on.
                    if (id.equals("lock")) lock.toggle(player, painting);
                    else slideshow.click(player, painting, right);
                    // After a lock or slideshow click the same menu page is reopened a tick later,
                    // so it shows the new state.
                    tasks.later(1L, () -> {
                        if (player.isOnline() && painting.isValid())
                            openMenu(player, painting, page);
                    });
                }
            }
        }
    }

    /** Asks before clearing the painting's playlist. */
    void confirmPlaylistClear(Player p, Painting painting, int page) {
        UUID id = painting.getUniqueId();
        // The feature and the painting are both checked again here, since this can be reached from
        // an old panel or chest.
        if (!playlistsAvailable(p) || panelPainting(p, id) == null) {
            lang.send(p, "denied");
            return;
        }
        int count = playlist.read(painting).size();
        // An empty playlist gives a message instead of a confirmation dialog.
        if (count == 0) { lang.send(p, "playlist-empty"); return; }
        p.closeInventory();
        // Both answers return to playlistClick. "clear" falls to its default branch and reaches
        // playlist.change, while "cancel" only reopens the chest; the predicate is checked again
        // when an answer arrives.
        core.dialogs().confirm(owner, p, lang.ref("panel.playlist-clear"),
            lang.plain(p, "panel.playlist-clear-confirm", "count", count),
            () -> playlistClick(p, id, "clear", null, page),
            () -> playlistClick(p, id, "cancel", null, page),
            who -> playlistsAvailable(who) && panelPainting(who, id) != null);
    }

    void openPlaylistChest(Player player, Painting painting, int page) {
        if (!playlistsAvailable(player)) {
            player.closeInventory();
            // Picks the reason: playlists off gives feature-off, slideshow on means the permission
            // is missing and gives denied, and otherwise the message names the slideshow switch
            // that must be turned on.
            if (!on(Feature.PLAYLISTS)) lang.send(player, "feature-off");
            else lang.send(player, slideshowEnabled() ? "denied" : "feature-needs",
                "switch", Feature.SLIDESHOW.path, "name",
                lang.plain(player, Feature.SLIDESHOW.label()));
            return;
        }
        player.openInventory(PlaylistMenu.build(core.compat().platform(), lang, player,
            painting.getUniqueId(), playlist.read(painting), variant(painting.getArt()).key(), arts(), page));
    }

    /** Playlist actions name their painting and current page exactly like motif
        buttons. */
    void playlistClick(Player player, UUID paintingId, String action, String motif, int page) {
        Entity entity = core.compat().platform().getEntity(player.getWorld(), paintingId);
        if (!(entity instanceof Painting painting) || !painting.isValid()) {
            player.closeInventory();
            return;
        }
        if (painting.getLocation().distanceSquared(player.getLocation())
                > maxDistance * maxDistance) {
            player.closeInventory();
            lang.send(player, "ended");
            return;
        }
        // Paging only moves the page number, and the chest is reopened at the end; back and
        // ask-clear leave through their own returns.
        switch (action) {
            case "back" -> { openMenu(player, painting, -1); return; }
            case "previous" -> page--;
            case "next" -> page++;
            case "ask-clear" -> { confirmPlaylistClear(player, painting, page); return; }
            // Cancel does nothing except reopen the chest at the same page.
            case "cancel" -> { }
            default -> {
                // Rechecked before any change, since the chest may have been opened before a
                // switch or permission changed.
                if (!playlistsAvailable(player)) { openPlaylistChest(player, painting, page); return; }
                SlideshowPlaylist.Outcome outcome = playlist.change(player, painting, action, motif);
                // Only outcomes with a message key produce a chat message.
                if (outcome.key() != null) lang.send(player, outcome.key(), outcome.placeholders());
            }
        }
        if (player.isOnline() && painting.isValid()) openPlaylistChest(player, painting, page);
    }

    /** The baseline checks before a player may change a painting. */
    static boolean eligible(Player player, Painting painting) {
        // Null-tolerant, so lookups that may fail can be passed in directly; every change path
        // starts from these checks.
        return player != null && painting != null && player.isOnline()
            && player.hasPermission("vystormgallery.use")
            && player.getGameMode() != GameMode.SPECTATOR && painting.isValid();
    }

    /** Ask the server's other protection plugins; false means leave it alone. */
    boolean mayInteract(Player player, Painting painting) {
        // Other plugins are only asked after the baseline checks pass.
        if (!eligible(player, painting)) return false;
        return protectionAllows(player, painting, EquipmentSlot.HAND);
    }

    /** Protection for frame removal, without interacting with the contained map. */
    boolean mayInteract(Player player, ItemFrame frame, EquipmentSlot hand) {
        // The frame variant skips the baseline painting checks and goes straight to the protection
        // probe, with the hand the caller gives.
        return protectionAllows(player, frame, hand);
    }

    /** Ask other plugins through a probe event, unless the protection check is
		switched off. */
    private boolean protectionAllows(Player player, Entity entity, EquipmentSlot hand) {
        // With the switch off every interaction counts as allowed and no event is fired.
        if (!on(Feature.PROTECTION_CHECK)) return true;
        /* While probing, our own interact handlers ignore the probe. */
        probing = true;
        // The sealer listener is unregistered and registered again before every probe; the finally
        // block resets the probing flag even if a listener throws.
        try {
            HandlerList.unregisterAll(sealer);
            owner.getServer().getPluginManager().registerEvents(sealer, owner);
            ProtectionProbe probe = new ProtectionProbe(player, entity, hand);
            owner.getServer().getPluginManager().callEvent(probe);
            // The probe's own result is the answer, after every plugin's listeners have run.
            return probe.allowed();
        } finally {
            probing = false;
        }
    }

    /**
     * The one sealer instance is reused by every probe.
     */
    private final ProtectionProbe.Sealer sealer = new ProtectionProbe.Sealer();

	Lang lang() { return lang; }
	GuidedTours tours() { return tours; }

	/** The entity a stop entry names — by identity, never by place. */
	Entity stopEntity(org.bukkit.World world, UUID id) { return core.compat().platform().getEntity(world, id); }

	/** Whether the player is targeting the stop's entity within 16 blocks. */
	boolean facingStop(Player player, UUID id) {
		// Looks up to 16 blocks ahead and compares by UUID, so a different entity in the same
		// place does not count.
		Entity target = core.compat().gameplay().getTargetEntity(player, 16);
		return target != null && id.equals(target.getUniqueId());
	}

	/** What a stop is called, resolved from the entity the stop names: a
		painting's motif title, or a framed artwork's name while the frame still
		shows the stop's public artwork; otherwise nothing. */
	Object stopTitle(Entity entity, ExhibitionStore.PaintingRef ref, Player viewer) {
		// Returns a Component for a painting and the artwork's name for a frame, which is why the
		// return type is Object; null when neither applies.
		if (entity == null || !entity.isValid()) return null;
		if (entity instanceof Painting painting) return title(painting.getArt());
		if (paint != null && entity instanceof ItemFrame frame) {
			Artwork a = paint.artwork(frame);
			// The frame counts only while it shows the artwork the stop recorded, "gallery:"
			// followed by its id, and while that artwork is public under the current approval
			// rule.
			if (a != null && ref.motif().equals("gallery:" + a.id) && a.publicFor(paint.approval())) return a.name;
		}
		return null;
	}
	PaintingLock lock() { return lock; }
	boolean slideshowEnabled() { return slideshow.enabled(); }
	/** The same pool the shuffle menu offers. Per painting: a playlist restricts
	 *  what is shown and never widens it. */
	List<Cycle.Variant> slideshowCandidates(Painting painting, Cycle.Mode slideMode) {
		// A null slide mode falls back to the gallery's shuffle mode.
		List<Cycle.Variant> list = Cycle.candidates(all(), variant(painting.getArt()),
			slideMode == null ? mode : slideMode, excluded);
		// Always returns a new ArrayList, since advance removes from it and shuffles it.
		return new ArrayList<>(on(Feature.PLAYLISTS)
			? SlideshowPlaylist.candidates(list, playlist.read(painting), excluded) : list);
	}

	void advance(Painting painting, Cycle.Mode slideMode, boolean shuffle, boolean playSound) {
		Art currentArt = painting.getArt();
		List<Cycle.Variant> list = slideshowCandidates(painting, slideMode);
		int index = -1;
		// Keeps the last matching index; -1 means the current motif is not in the list.
		for (int i = 0; i < list.size(); i++) if (list.get(i).key().equals(variant(currentArt).key())) index = i;
		if (shuffle) {
			/* A shuffle must not hand back the slide we are on. */
			if (index >= 0) list.remove(index);
			Collections.shuffle(list);
			index = -1;
		}
		org.bukkit.Registry<Art> registry = arts();
		// Tries at most as many steps as the list has entries, and stops at the first motif the
		// painting accepts without forcing.
		for (int tries = 1; tries <= list.size(); tries++) {
			Cycle.Variant next = list.get(Cycle.step(index, list.size(), tries));
			Art art = registry.get(NamespacedKey.fromString(next.key()));
			// setArt with force false refuses a motif that does not fit the painting's space, and
			// the loop then moves on.
			if (art != null && !art.equals(currentArt) && painting.setArt(art, false)) {
				/* An automatic change invalidates any stored undo for this painting. */
				undo.invalidate(painting);
				if (playSound) painting.getWorld().playSound(painting.getLocation(), Sound.ENTITY_PAINTING_PLACE, 0.4f,
					Cycle.pitch(PaintingCompat.access().width(art) * PaintingCompat.access().height(art)));
				return;
			}
		}
	}

	private void undoCommand(Player player) {
		Painting painting = lookedAt(player);
		if (painting == null) { lang.send(player, "look-at-painting"); return; }
		undo(player, painting);
	}

	/** Put the painting back where this visitor found it. */
	void undo(Player player, Painting painting) {
		if (!flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;
		// A successful undo also ends the player's scroll selection, since that selection's last
		// art no longer matches.
		if (undo.restore(this, player, painting)) sessions.remove(player.getUniqueId());
	}

	SlideshowPlaylist playlist() { return playlist; }

	/**
	 * Playlists depend on the slideshow switch and share its permission.
	 */
	boolean playlistsAvailable(Player player) {
		return on(Feature.PLAYLISTS) && slideshowEnabled()
			&& player.hasPermission("vystormgallery.slideshow");
	}

	/** Whether the undo feature is switched on. */
	boolean undoAvailable() { return on(Feature.UNDO); }

	/** Whether a motif is among the candidates this painting offers. */
	boolean offered(Painting painting, Art art) {
		// Compares against the current candidate list, so a motif that is excluded or has the
		// wrong size for the mode is refused.
		org.bukkit.NamespacedKey key = ((Keyed) art).getKey();
		return key != null && Cycle.candidates(all(), variant(painting.getArt()),
			mode, excluded).stream().anyMatch(v -> v.key().equals(key.toString()));
	}

	private void lockCommand(Player player) {
		Painting painting = lookedAt(player);
		if (painting == null) { lang.send(player, "look-at-painting"); return; }
		lock.toggle(player, painting);
	}

	private void slideshowCommand(Player player, String arg, String label) {
		Painting painting = lookedAt(player);
		if (painting == null) { lang.send(player, "look-at-painting"); return; }
		slideshow.command(player, painting, arg, label);
	}

	private void pick(Player player, String name) {
        Painting painting = lookedAt(player);
        if (painting == null) { lang.send(player, "look-at-painting"); return; }
		if (!flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;

        // Normalised the same way as the excluded list, so names with or without a namespace
        // match.
        String key = Cycle.key(name);
		// A name outside this painting's candidates is reported as unknown, even if the registry
		// knows it.
		boolean offered = Cycle.candidates(all(), variant(painting.getArt()), mode, excluded).stream()
            .anyMatch(option -> option.key().equals(key));
		Art art = offered ? arts().get(NamespacedKey.fromString(key)) : null;
        if (art == null) { lang.send(player, "unknown-motif", "name", name); return; }

        if (!lock.check(player, painting)) return;
		// Asking for the motif already shown gives the "kept" message and skips apply, so no undo
		// entry is written.
		if (art.equals(painting.getArt())) { core.compat().platform().sendActionBar(player, lang.component(player, "kept", "art", title(art))); return; }
        if (!apply(player, painting, art)) { core.compat().platform().sendActionBar(player, lang.component(player, "does-not-fit", "art", title(art))); return; }
    }

	TaskGroup tasks() { return tasks; }

	/** A motif clicked in the menu; the menu closes once it is shown. */
	void choose(Player player, UUID paintingId, String key) {
        if (off(player, Feature.MOTIF_MENU)) return;
		Entity entity = core.compat().platform().getEntity(player.getWorld(), paintingId);
        Art art = arts().get(NamespacedKey.fromString(key));
        // A missing painting or unknown key closes the menu silently.
        if (!(entity instanceof Painting painting) || !painting.isValid() || art == null) { player.closeInventory(); return; }
        /* The menu was open against the painting it names; a player who walked
           away may no longer change it. */
        if (painting.getLocation().distanceSquared(player.getLocation())
                > maxDistance * maxDistance) {
            player.closeInventory();
            lang.send(player, "ended");
            return;
        }
		if (!flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())) return;
        /* The menu belongs to the painting, not to whoever clicks it, so the lock
           is checked for the clicking player. */
        if (!art.equals(painting.getArt()) && !lock.check(player, painting)) return;
        if (!art.equals(painting.getArt()) && !apply(player, painting, art)) {
			core.compat().platform().sendActionBar(player, lang.component(player, "does-not-fit", "art", title(art)));
            return;
        }
        // The menu stays open when the change fails or is refused, and closes only once the
        // painting shows the chosen motif.
        player.closeInventory();
    }

    private List<Cycle.Variant> all() {
        // Rebuilt from the registry on every call, so registry changes are seen without a reload.
        List<Cycle.Variant> list = new ArrayList<>();
        for (Art art : arts()) list.add(variant(art));
        return list;
    }

    private void flip(Player player, Painting painting, int direction, boolean preview) {
		Art currentArt = painting.getArt();
		Cycle.Variant current = variant(currentArt);
		List<Cycle.Variant> list = Cycle.candidates(all(), current, mode, excluded);
		// If the current motif is missing from the list, stepping starts from index 0.
		int index = 0;
		for (int i = 0; i < list.size(); i++) if (list.get(i).key().equals(current.key())) index = i;

		org.bukkit.Registry<Art> registry = arts();
        // At most size − 1 steps, covering every other entry once; direction × tries lets a
        // backward scroll walk the list in reverse.
        for (int tries = 1; tries < list.size(); tries++) {
			Cycle.Variant next = list.get(Cycle.step(index, list.size(), direction * tries));
			Art art = registry.get(NamespacedKey.fromString(next.key()));
            if (art != null && !art.equals(currentArt) && apply(player, painting, art, preview)) return;
        }
		// Reached when no other candidate could be applied.
		core.compat().platform().sendActionBar(player, lang.component(player, "no-options"));
    }

    /**
     * This form never previews, so the sound is played to everyone nearby.
     */
    boolean apply(Player player, Painting painting, Art art) { return apply(player, painting, art, false); }

    private boolean apply(Player player, Painting painting, Art art, boolean preview) {
        // Every change path ends here, so these checks hold whichever path triggered the change.
        if (!eligible(player, painting) || !lock.check(player, painting) || !mayInteract(player, painting)
            || !offered(painting, art)) return false;
		Art before = painting.getArt();
        // setArt with force false returns false when the motif does not fit; in that case nothing
        // is remembered or announced.
        if (!painting.setArt(art, false)) return false;
		// The art before the change is stored for undo only after the change succeeded.
		undo.remember(player, painting, before, art);
        discover(player, art);
        if (sound) {
			float pitch = Cycle.pitch(PaintingCompat.access().width(art)
				* PaintingCompat.access().height(art));
            // A preview plays only to the player; a real change plays in the world.
            if (preview) player.playSound(painting.getLocation(), Sound.ENTITY_PAINTING_PLACE, 0.7f, pitch);
            else painting.getWorld().playSound(painting.getLocation(), Sound.ENTITY_PAINTING_PLACE, 0.7f, pitch);
        }
        List<Cycle.Variant> list = Cycle.candidates(all(), variant(art), mode, excluded);
        int position = 1;
        // The position is 1-based within the new motif's own candidate list; if the motif were
        // missing it would show as 1.
        for (int i = 0; i < list.size(); i++) if (list.get(i).key().equals(variant(art).key())) position = i + 1;
        // With the action-bar switch on, the player sees title, position, total and size, for
        // example "3" of "12" at "4×3".
        if (on(Feature.ACTION_BAR)) core.compat().platform().sendActionBar(player, lang.component(player, "changed",
			"art", title(art), "pos", Integer.toString(position), "total", Integer.toString(list.size()),
			"size", PaintingCompat.access().width(art) + "×" + PaintingCompat.access().height(art)));
        return true;
    }

    /** Whether the motif album is switched on. */
    boolean albumEnabled() {
        // Reads the album value straight from the config with default true, and also requires the
        // gallery switch.
        return enabled(this, Feature.GALLERY)
            && owner.getConfig().getBoolean(Feature.ALBUM.path, true);
    }

    /** Every motif that is not excluded. */
    List<Cycle.Variant> collectible() {
        return all().stream().filter(v -> !excluded.contains(v.key())).toList();
    }

    /** Whether album rewards are on and grant experience or commands. */
    boolean albumRewards() {
        if (!on(Feature.ALBUM_REWARDS)) return false;
        // Rewards count only when the switch is on and there is something to give: positive
        // experience or at least one non-blank command.
        return owner.getConfig().getInt("album.reward-xp", 50) > 0
            || owner.getConfig().getStringList("album.reward-commands").stream().anyMatch(s -> !s.isBlank());
    }

    MotifAlbum album(Player player) {
        // The album is stored as one encoded string on the player; MotifAlbum.decode rebuilds it.
        return MotifAlbum.decode(player.getPersistentDataContainer()
            .get(albumKey, PersistentDataType.STRING));
    }

    private void saveAlbum(Player player, MotifAlbum album) {
        player.getPersistentDataContainer().set(albumKey, PersistentDataType.STRING, album.encode());
    }

    /** Records the motif in the player's album and announces size groups that
        are complete and unclaimed. */
    void discover(Player player, Art art) {
        if (!albumEnabled() || art == null) return;
        MotifAlbum album = album(player);
        Cycle.Variant v = variant(art);
        // Excluded motifs are not recorded, and a motif already in the album returns without
        // saving.
        if (excluded.contains(v.key()) || !album.discover(v.key())) return;
        saveAlbum(player, album);
        if (!albumRewards()) return;
        for (MotifAlbum.Group g : album.groups(collectible())) {
            // Only the size group of the motif just found is announced, and only when it is
            // complete and not yet rewarded.
            if (g.size().equals(MotifAlbum.size(v)) && g.complete() && !g.rewarded())
                lang.send(player, "album.group-complete", "size", g.size());
        }
    }

    void openAlbum(Player player) {
        if (!albumEnabled()) { lang.send(player, "feature-off"); return; }
        MotifAlbum album = album(player); List<Cycle.Variant> motifs = collectible();
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player, "album.intro",
            "found", album.count(motifs), "total", motifs.size())));
        Component lines = Component.empty(); boolean first = true; boolean claimable = false;
        for (MotifAlbum.Group g : album.groups(motifs)) {
            if (!first) lines = lines.append(Component.newline());
            // Rewarded groups show as done; complete groups show as ready only while rewards are
            // on; everything else is a plain row.
            String key = g.rewarded() ? "album.row-done"
                : albumRewards() && g.complete() ? "album.row-ready" : "album.row";
            lines = lines.append(lang.component(player, key, "size", g.size(), "found", g.found(), "total", g.total()));
            // Each row lists the motifs of that size still missing, by title; keys the registry no
            // longer knows are left out.
            for (Cycle.Variant motif : motifs) if (g.size().equals(MotifAlbum.size(motif)) && !album.has(motif.key())) {
                Art missing = arts().get(NamespacedKey.fromString(motif.key()));
                if (missing != null) lines = lines.append(Component.text(" · ")).append(title(missing));
            }
            // Any complete, unrewarded group makes the claim button appear, provided rewards are
            // on.
            claimable |= g.complete() && !g.rewarded(); first = false;
        }
        body.add(DialogBody.plainMessage(lines, 300));
        List<DialogButton> buttons = new ArrayList<>();
        // Claiming reopens the album right away, so the rows show the new state.
        if (albumRewards() && claimable) buttons.add(new DialogButton(
            lang.component(player, "album.claim"), (p, r) -> { claimAlbum(p); openAlbum(p); }));
        core.dialogs().open(owner, player, new DialogRequest(lang.component(player, "album.title"),
            body, List.of(), buttons, p -> p.isOnline() && owner.isEnabled(),
            () -> {}, lang.plain(player, "album.close"), 1));
    }

    void claimAlbum(Player player) {
        MotifAlbum album = album(player);
        if (!albumEnabled() || !albumRewards()) return;
        // album.claim returns the size groups it newly marks as rewarded; an empty list means
        // nothing is saved or given.
        List<String> done = album.claim(collectible());
        if (done.isEmpty()) return;
        saveAlbum(player, album);
        // The configured experience is clamped to 0 to 100000 before it is given, once per claimed
        // group.
        int xp = Math.clamp(owner.getConfig().getInt("album.reward-xp", 50), 0, 100000);
        for (String size : done) {
            if (xp > 0) player.giveExp(xp);
            for (String command : owner.getConfig().getStringList("album.reward-commands")) {
                // "{player}" and "{size}" are filled in, a leading slash is removed and blank
                // lines are skipped; each command runs as the console once per claimed group.
                String line = command.replace("{player}", player.getName())
                    .replace("{size}", size).strip();
                if (line.startsWith("/")) line = line.substring(1);
                if (!line.isEmpty())
                    owner.getServer().dispatchCommand(owner.getServer().getConsoleSender(), line);
            }
            lang.send(player, "album.rewarded", "size", size, "xp", xp);
        }
    }

	static Component title(Art art) {
		try {
			// Falls back to the readable key whenever the compatibility layer returns null or
			// throws, so a title is always produced.
			Component title = PaintingCompat.access().title(art);
			if (title != null) return title;
		} catch (RuntimeException | LinkageError ignored) { }
		return Component.text(Cycle.pretty(((Keyed) art).getKey().toString()));
	}

    void tick() {
        long now = System.currentTimeMillis();
		// Runs every tick. Offline players' selections are dropped silently; the others end with a
		// message once the painting is gone, the timeout has passed, or the player has moved out
		// of range or out of sight.
		sessions.entrySet().removeIf(entry -> {
			Player player = owner.getServer().getPlayer(entry.getKey());
			if (player == null) return true;
			Entity entity = core.compat().platform().getEntity(player.getWorld(), entry.getValue().painting());
            boolean ended = !(entity instanceof Painting painting) || !entity.isValid()
                || now - entry.getValue().lastActive() > timeoutMillis
                || entity.getLocation().distanceSquared(player.getLocation()) > maxDistance * maxDistance
                || !PaintingSight.hits(player, painting, maxDistance);
			if (ended) core.compat().platform().sendActionBar(player, lang.component(player, "ended"));
			return ended;
		});
    }

    void handle(CommandSender sender, String label, String... args) {
        // No arguments count as "menu" for the switch lookup below.
        String sub = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT);
        if (sender instanceof Player p && sub.equals("cancel")) {
            // The selection is removed first, so a failed cancel also ends it.
            Session session = sessions.remove(p.getUniqueId());
            Painting painting = session == null ? null : panelPainting(p, session.painting());
            // Restores the original art only if the painting still shows what the session set and
            // every change check passes again, including that the original is still a candidate.
            if (painting == null || !on(Feature.SCROLL)
                || !PaintingSight.hits(p, painting, maxDistance)
                || System.currentTimeMillis() - session.lastActive() > timeoutMillis
                || !painting.getArt().equals(session.last())
				|| !flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, p, painting.getLocation())
                || !lock.check(p, painting)
                || !mayInteract(p, painting)
                || !offered(painting, session.original())
                || !painting.setArt(session.original(), false)) {
                lang.send(p, "ended");
                return;
            }
			// The restore bypasses apply, so the stored undo is invalidated instead of
			// overwritten.
			undo.invalidate(painting);
			lang.send(p, "kept", "art", title(session.original()));
            return;
        }
        // Reload is handled before the gallery and player checks, so it also works from the
        // console and with the gallery switched off.
        if (sub.equals("reload")) {
			if (!sender.hasPermission("vystormgallery.admin")) { lang.send(sender, "denied"); return; }
            load();
			if (exhibitionStore != null) exhibitionStore.reload();
			/* A read-only artworks store is read again from its repaired file and
			   its maps are attached again. */
			if (paint != null && paint.store.readOnly()) { paint.store.reloadRepaired(); paint.maps.attachAll(); }
            if (configProblem != null) {
                lang.send(sender, "config-broken", "file", "config.yml", "problem", configProblem);
            } else lang.send(sender, "reloaded", "count", Integer.toString(all().size()));
            return;
        }
        if (off(sender, Feature.GALLERY)) return;
        if (!(sender instanceof Player player)) { lang.send(sender, "usage", "label", label); return; }
        if (!player.hasPermission("vystormgallery.use")) { lang.send(player, "denied"); return; }
        // Every sub-command not listed here, motif names and "change" included, needs the motif
        // menu switch.
        Feature needed = switch (sub) {
            case "slideshow" -> Feature.SLIDESHOW;
            case "playlist" -> Feature.PLAYLISTS;
            case "lock" -> Feature.LOCK;
            case "undo" -> Feature.UNDO;
            case "autoselect" -> Feature.SELECT_ON_PLACE;
            case "album" -> Feature.ALBUM;
            case "exhibitions" -> Feature.EXHIBITIONS;
            case "artworks" -> Feature.PAINTING;
            case "report" -> Feature.PAINT_REPORTS;
            default -> Feature.MOTIF_MENU;
        };
        if (args.length == 0) {
            // A bare command opens the motif menu for the painting in view, and the hub otherwise
            // or when the menu switch is off.
            Painting painting = on(Feature.MOTIF_MENU) ? lookedAt(player) : null;
            if (painting == null) hub(player); else openMenu(player, painting, -1);
            return;
        }
        if (off(player, needed)) return;
        // Playlists need the slideshow too, and the message names that switch.
        if (sub.equals("playlist") && needs(player, Feature.SLIDESHOW)) return;
        switch (sub) {
            case "menu" -> menu(player);
            case "random" -> random(player);
            case "undo" -> undoCommand(player);
            case "lock" -> lockCommand(player);
            case "playlist" -> {
                Painting painting = lookedAt(player);
                if (painting == null) { lang.send(player, "look-at-painting"); return; }
                // Clearing always goes through the confirmation dialog instead of acting at once.
                if (args.length > 1 && args[1].equals("clear")) { confirmPlaylistClear(player, painting, 0); return; }
                if (args.length > 2 && args[2] != null) playlist.command(player, painting, args[1], args[2]);
                else playlist.command(player, painting, args.length > 1 ? args[1] : "list");
            }
            case "slideshow" -> slideshowCommand(player, args.length > 1 ? args[1] : null, label);
            /* An explicit motif is applied at once; without one, /vgallery change
               opens the picker. */
            case "change" -> {
                if (args.length > 1) { pick(player, args[1]); return; }
                Painting painting = lookedAt(player);
                if (painting == null) { lang.send(player, "look-at-painting"); return; }
                if (!flags.allowedOrTell(GalleryFlags.Key.CHANGE_PAINTINGS, player, painting.getLocation())
                        || !lock.check(player, painting) || !mayInteract(player, painting)) return;
                sessions.remove(player.getUniqueId());
                List<Cycle.Variant> motifs = fittingMotifs(player, painting);
                if (motifs.isEmpty()) { lang.send(player, "no-options"); return; }
                MotifScreen.open(this, core, player, painting, motifs);
            }
            // Any unknown word is treated as a motif name.
            default -> pick(player, args[0]);
        }
    }

	/** The candidate motifs that fit this painting, minus excluded ones. */
	List<Cycle.Variant> fittingMotifs(Player player, Painting painting) {
		// Keeps the favourites-first order from motifCandidates, then drops motifs that
		// PaintingFit rejects and excluded ones.
		return PaintingFit.fitting(painting, motifCandidates(player, painting)).stream()
			.filter(v -> !excluded.contains(v.key())).toList();
	}

	/** Motif names for completing /vgallery change, without the minecraft: prefix. */
	List<String> changeNames(Player player) {
		Painting painting = lookedAt(player);
		if (painting == null) return List.of();
		return fittingMotifs(player, painting).stream().map(Cycle.Variant::key)
			.map(key -> key.startsWith("minecraft:") ? key.substring(10) : key).toList();
	}

	/** The change picker as a chest menu. */
	void changeChest(Player player, Painting painting, List<Cycle.Variant> motifs, int page) {
		// Built with no controls, no favourites and no album, and marked afterwards as the change
		// picker.
		Inventory inventory = MotifMenu.build(core.compat().platform(), lang, player, painting.getUniqueId(),
			motifs, variant(painting.getArt()).key(), arts(), List.of(), page, Set.of(), false, null);
		/* Marked as the change picker and kept as a chest where the core supports it. */
		((MotifMenu) inventory.getHolder()).changePicker = true;
		// A core without keepAsChest raises LinkageError, which is ignored, so the chest still
		// opens.
		try { core.gui().screens().keepAsChest(inventory); } catch (LinkageError ignored) { }
		player.openInventory(inventory);
	}

	List<String> motifs(Player player) {
		if (!enabled(this, Feature.MOTIF_MENU) || player == null) return List.of();
		Painting painting = lookedAt(player);
		List<String> options = new ArrayList<>();
		// Without a painting in view, every motif is suggested; with one, only its candidates are.
		for (Cycle.Variant variant : painting == null ? all() : motifCandidates(player, painting)) {
			/* Excluded motifs cannot be selected, so they do not belong in tab
			   completion. */
			if (excluded.contains(variant.key())) continue;
			options.add(variant.key().startsWith("minecraft:") ? variant.key().substring(10) : variant.key());
		}
		return options;
	}

	/** Shows a sub-command only while its feature is on; without a plugin
		reference the branch stays visible. */
	static CommandSpec.Builder gate(CommandSpec.Builder sub, GalleryPlugin p, Feature feature) {
		// visibleWhen reads the switch live, so help and completion follow reloads.
		return p == null ? sub : sub.visibleWhen(() -> enabled(p, feature));
	}

	/** The command tree as data. Help and completion read this one description,
		so only the branches whose features are on are listed. */
	static CommandSpec commandSpec(GalleryPlugin p) {
		// One builder describes the root command, its optional motif argument and every branch.
		return CommandSpec.command("vgallery").permission("vystormgallery.use").aliases("gallery")
			.sub("exhibitions", s -> gate(s, p, Feature.EXHIBITIONS).playerOnly().arg(Arg.greedy("action").optional()
				.suggests((ctx, prefix) -> p != null && p.exhibitions != null
					? p.exhibitions.suggest(ctx.player(), ctx.rawArgs()) : Exhibitions.suggestActions(prefix)))
				.executes(ctx -> { if (!p.off(ctx.player(), Feature.EXHIBITIONS)) p.exhibitions.command(ctx.player(), ctx.get("action")); }))
			.sub("album", s -> gate(s, p, Feature.ALBUM).playerOnly().executes(ctx -> p.openAlbum(ctx.player())))
			.arg(Arg.word("motif").optional().suggests((ctx, prefix) ->
				p == null || !ctx.isPlayer() ? List.of() : p.motifs(ctx.player())))
			.executes(ctx -> {
				// The root takes an optional motif word, which is routed through handle like
				// "/vgallery <motif>".
				String motif = ctx.get("motif");
				if (motif == null) p.handle(ctx.sender(), ctx.label());
				else p.handle(ctx.sender(), ctx.label(), motif);
			})
			.sub("menu", s -> gate(s, p, Feature.MOTIF_MENU).playerOnly()
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "menu")))
			.sub("random", s -> gate(s, p, Feature.MOTIF_MENU).playerOnly()
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "random")))
			.sub("undo", s -> gate(s, p, Feature.UNDO).playerOnly()
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "undo")))
			.sub("lock", s -> gate(s, p, Feature.LOCK).permission("vystormgallery.lock").playerOnly()
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "lock")))
			.sub("slideshow", s -> gate(s, p, Feature.SLIDESHOW).permission("vystormgallery.slideshow").playerOnly()
				.arg(Arg.word("interval").optional().suggests((ctx, prefix) ->
					List.of(ctx.valueName("off"), "10", "30", "60", "5m")))
				.executes(ctx -> {
					String interval = ctx.get("interval");
					if (interval == null) p.handle(ctx.sender(), ctx.label(), "slideshow");
					else p.handle(ctx.sender(), ctx.label(), "slideshow",
						ctx.keyword(interval, "off") != null ? "off" : interval);
				}))
			.sub("playlist", s -> gate(s, p, Feature.PLAYLISTS).permission("vystormgallery.slideshow").playerOnly()
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "playlist", "list"))
				.sub("add", a -> a.arg(Arg.greedy("motifs").optional()).executes(ctx -> {
					String motifs = ctx.get("motifs");
					if (motifs == null) p.handle(ctx.sender(), ctx.label(), "playlist", "add");
					else p.handle(ctx.sender(), ctx.label(), "playlist", "add", motifs);
				}))
				.sub("remove", a -> a.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "playlist", "remove")))
				.sub("first", a -> a.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "playlist", "first")))
				.sub("last", a -> a.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "playlist", "last")))
				.sub("clear", a -> a.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "playlist", "clear")))
				.sub("list", a -> a.arg(Arg.word("page").optional()).executes(ctx -> {
					String page = ctx.get("page");
					if (page == null) p.handle(ctx.sender(), ctx.label(), "playlist", "list");
					else p.handle(ctx.sender(), ctx.label(), "playlist", "list", page);
				})))
			.sub("artworks", s -> gate(s, p, Feature.PAINTING)
				.arg(Arg.greedy("action").optional()
					.suggests((ctx, prefix) -> PaintCommands.complete(p == null ? null : p.paint, ctx.sender(), ctx.rawArgs(), prefix)))
				.executes(ctx -> {
					// The painting module needs both the gallery and its own switch.
					if (!p.off(ctx.sender(), Feature.GALLERY, Feature.PAINTING))
						PaintCommands.run(p.paint, ctx.sender(), ctx.get("action"));
				}))
			.sub("report", s -> gate(s, p, Feature.PAINT_REPORTS).playerOnly()
				.arg(Arg.greedy("reason").optional())
				.executes(ctx -> {
					// Reporting also requires the reports switch.
					if (!p.off(ctx.player(), Feature.GALLERY, Feature.PAINTING, Feature.PAINT_REPORTS))
						p.paint.report(ctx.player(), ctx.get("reason"));
				}))
			.sub("cancel", s -> gate(s, p, Feature.SCROLL).playerOnly()
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "cancel")))
			/* Toggles the player's opt-out from auto-selecting placed paintings. */
			.sub("autoselect", s -> gate(s, p, Feature.SELECT_ON_PLACE).playerOnly().executes(ctx -> {
				PersistentDataContainer data = ctx.player().getPersistentDataContainer();
				NamespacedKey key = new NamespacedKey(p.owner, "skip-auto-select");
				// Presence alone marks the opt-out; the stored byte value is never read.
				if (data.has(key)) data.remove(key); else data.set(key, PersistentDataType.BYTE, (byte) 1);
				// ✗ means placed paintings are no longer selected automatically, ✓ means they are.
				ctx.player().sendMessage("/vgallery autoselect · " + (data.has(key) ? "✗" : "✓"));
			}))
			.sub("transfer", s -> gate(s, p, Feature.LOCK).permission("vystormgallery.lock").playerOnly()
				.arg(Arg.word("player")).executes(ctx -> {
					// getPlayerExact gives null for a name that is not online, and that null is
					// passed to the lock's transfer.
					Player recipient = Bukkit.getPlayerExact(ctx.get("player"));
					Painting painting = p.lookedAt(ctx.player());
					p.lang.send(ctx.player(), painting != null && p.lock.transfer(ctx.player(), painting, recipient)
						? "paint.result-saved" : "denied");
				}))
			.sub("change", s -> gate(s, p, Feature.MOTIF_MENU).playerOnly()
				.arg(Arg.word("motif").optional()
					.suggests((ctx, prefix) -> p == null ? List.of() : p.changeNames(ctx.player())))
				.executes(ctx -> {
					String name = ctx.get("motif");
					if (name == null) p.handle(ctx.sender(), ctx.label(), "change");
					else p.handle(ctx.sender(), ctx.label(), "change", name);
				}))
		/* Without admin rights the whole branch is absent, so tab completion shows
		   ordinary players only what they may run. */
			.sub("reload", s -> s.permission("vystormgallery.admin")
				.executes(ctx -> p.handle(ctx.sender(), ctx.label(), "reload")))
			.build();
    }

}
