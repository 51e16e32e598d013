/*
 * Keeps the gallery's artwork index, publication bans and per-artwork picture files, mirrored in
 * memory and on disk. load() parses the YAML index into staging maps and publishes them only after
 * a full parse; any failure sets readOnly, which every mutator checks first and which makes
 * saveIndex refuse to write. Mutators change the in-memory maps and then call saveIndex, which
 * rewrites the whole index synchronously and answers SAVED or PENDING. Pictures are encoded on the
 * caller's thread and written on the writer executor, with revision counters on each Artwork
 * deciding when its unsaved flag clears. Pictures load lazily through pixels(), which marks
 * unreadable files with keepFile so they are never overwritten, archived or snapshotted.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The artworks.yml index and picture files in artworks/. Pictures are written on the writer executor; the index is written synchronously. */
final class ArtworkStore {
	/**
	 * Caps in force until limits() is called, which clamps both values into 1..CEILING.
	 */
	static final int DEFAULT_PER_PLAYER = 5;
	static final int DEFAULT_TOTAL = 2000;
	static final int CEILING = 100_000;
	/** Maximum lengths of artwork names and of report or ban reasons. */
	static final int NAME_LENGTH = 32;
	static final int REASON_LENGTH = 100;

	/**
	 * PENDING means memory already holds the change but the index write failed, so a later
	 * successful saveIndex still writes it; UNAVAILABLE covers read-only mode, stale artwork
	 * objects and I/O failures.
	 */
	enum Result { SAVED, INVALID, LIMIT, TOTAL_LIMIT, BANNED, DUPLICATE, MISSING, UNAVAILABLE, PENDING, REVIEW_HOLD }
	/** A result together with the affected artwork, if any. */
	record Outcome(Result result, Artwork artwork) {}
	/** A publication ban ({@code reason} may be empty). */
	record Ban(UUID player, String name, String reason, String by, long at) {}

	private final Path index;
	/**
	 * Holds <id>.png plus the approved/, reported/<id>/ and deleted/ subfolders used below.
	 */
	private final Path folder;
	private final Logger log;
	private final AtomicFilesInterface files;
	private final Executor writer;
	/**
	 * Insertion order is kept so saveIndex writes artworks in load and creation order; byMap must
	 * list exactly the artworks here whose mapId is at least 0, and every mutation updates both
	 * together.
	 */
	private final Map<UUID, Artwork> artworks = new LinkedHashMap<>();
	private final Map<Integer, Artwork> byMap = new HashMap<>();
	private final Map<UUID, Ban> bans = new LinkedHashMap<>();
	private PaintPalette palette = PaintPalette.DEFAULT;
	private boolean readOnly; // set when the index could not be loaded; mutations are rejected so the next save cannot overwrite it
	/**
	 * saveAll reads this so a failed index write is retried even when no picture needs queuing.
	 */
	private boolean indexPending; // the newest index snapshot has not reached disk
	/**
	 * Cleared only after a successful index write, so entries survive failed writes.
	 */
	final Set<String> pendingActions = new LinkedHashSet<>(); // cleared once the index has been saved
	/**
	 * Writer tasks may add ids from another thread while nextSaved() polls, hence a concurrent
	 * queue.
	 */
	private final ConcurrentLinkedQueue<UUID> savedPixels = new ConcurrentLinkedQueue<>();

	/** The next artwork whose picture file finished writing, or null if there is none. */
	UUID nextSaved() {
		return savedPixels.poll();
	}

	boolean indexPending() { return indexPending; }

	private int perPlayer = DEFAULT_PER_PLAYER;
	private int total = DEFAULT_TOTAL;
	/**
	 * saveIndex writes the key only when this is at least 0, and load reads it back with -1 as the
	 * default.
	 */
	private int previewMap = -1; // overview map id, -1 when none

	ArtworkStore(Path dataFolder, Logger log, AtomicFilesInterface files, Executor writer) {
		this.index = dataFolder.resolve("artworks.yml");
		this.folder = dataFolder.resolve("artworks");
		this.log = log;
		this.files = files;
		this.writer = writer;
	}

	/** Use the server palette when one is given. */
	void palette(PaintPalette server) {
		// The palette is used for every later PNG encode and decode, so it should be set before
		// pictures load.
		if (server != null) palette = server;
	}

	PaintPalette palette() { return palette; }

	/**
	 * Everything is reset first, so a failed parse leaves empty maps rather than those of the
	 * previous load.
	 */
	void load() {
		artworks.clear();
		byMap.clear();
		bans.clear();
		readOnly = false;
		previewMap = -1;
		// An unreadable index leaves the gallery read-only instead of replacing the file.
		YamlConfiguration yaml = files.readYaml(index, log);
		if (yaml == null) { readOnly = true; return; }
		Map<UUID, Artwork> nextArtworks = new LinkedHashMap<>();
		Map<Integer, Artwork> nextMaps = new HashMap<>();
		Map<UUID, Ban> nextBans = new LinkedHashMap<>();
		try {
			previewMap = yaml.getInt("preview-map", -1);
			ConfigurationSection list = yaml.getConfigurationSection("artworks");
			// For two artworks sharing map 7, the first keeps map 7 and the second is rejected
			// whole, so it is not loaded at all and the store turns read-only.
			if (list != null) for (String key : list.getKeys(false)) {
				try {
					ConfigurationSection section = list.getConfigurationSection(key);
					if (section == null) throw new IllegalArgumentException("artwork " + key + " is not a section");
					Artwork artwork = decode(key, section);
					UUID id = artwork.id;
					// Keep this artwork only when its map id is not taken yet.
					if (artwork.mapId >= 0 && nextMaps.putIfAbsent(artwork.mapId, artwork) != null)
						throw new IllegalArgumentException("map " + artwork.mapId + " used twice");
					nextArtworks.put(id, artwork);
				} catch (RuntimeException invalid) {
					// This flag stays set even though the remaining entries load, so the partial
					// set is never written back over the file.
					readOnly = true;
					// One invalid artwork makes the store read-only but the others still load.
					log.warning("Invalid artwork " + key + ": " + invalid.getMessage());
				}
			}
			ConfigurationSection banSection = yaml.getConfigurationSection("bans");
			if (banSection != null) for (String key : banSection.getKeys(false)) {
				ConfigurationSection s = banSection.getConfigurationSection(key);
				if (s == null) continue;
				// A malformed ban key throws out of the loop into the outer catch before the
				// putAll calls, so then neither artworks nor bans are published.
				UUID player = UUID.fromString(key);
				nextBans.put(player, new Ban(player, s.getString("name", "?"),
					s.getString("reason", ""), s.getString("by", "?"), s.getLong("at", 0)));
			}
			// Publish only a manifest whose complete parse succeeded.
			artworks.putAll(nextArtworks);
			byMap.putAll(nextMaps);
			bans.putAll(nextBans);
		} catch (RuntimeException failure) {
			readOnly = true;
			log.warning("artworks.yml was left unchanged and painting is read-only until repaired and reloaded: " + failure.getMessage());
		}
	}

	/** Reload a read-only store once the index file exists again. */
	void reloadRepaired() {
		// Nothing happens when the store is writable or the file is still absent.
		if (readOnly && Files.isRegularFile(index)) load();
	}

	/**
	 * A bad key, a missing or malformed artist id, or an invalid name throws, which load counts as
	 * an invalid artwork; entries lacking the approved or submitted keys count as approved and
	 * submitted.
	 */
	private static Artwork decode(String key, ConfigurationSection s) {
		UUID id = UUID.fromString(key);
		UUID artist = UUID.fromString(s.getString("artist", ""));
		String name = s.getString("name", "");
		if (!ExhibitionStore.text(name, NAME_LENGTH, false)) throw new IllegalArgumentException(
			"artwork " + key + " has an invalid name");
		Artwork artwork = new Artwork(id, artist, s.getString("artist-name", "?"),
			name, s.getLong("created", 0));
		// An entry without a change time uses its creation time.
		artwork.changed = s.getLong("changed", artwork.created);
		artwork.mapId = s.getInt("map", -1);
		artwork.hidden = s.getBoolean("hidden", false);
		artwork.locked = s.getBoolean("locked", false);
		artwork.copyAllowed = s.getBoolean("copy", false);
		artwork.approved = s.getBoolean("approved", true);
		artwork.publishedSnapshot = s.getBoolean("published-snapshot", false);
		artwork.submitted = s.getBoolean("submitted", true);
		// A report without a valid by id throws; a missing reason becomes empty, a non-numeric
		// time becomes 0, and snapshot is true only for a literal boolean true. Reports keyed by
		// the same reporter collapse to the last one.
		for (Map<?, ?> raw : s.getMapList("reports")) {
			UUID by = UUID.fromString(String.valueOf(raw.get("by")));
			Object at = raw.get("at");
			artwork.reports.put(by, new Artwork.Report(by, String.valueOf(raw.get("name")),
				String.valueOf(raw.get("reason") == null ? "" : raw.get("reason")),
				at instanceof Number n ? n.longValue() : 0L, Boolean.TRUE.equals(raw.get("snapshot"))));
		}
		return artwork;
	}

	boolean readOnly() { return readOnly; }

	void limits(int maxPerPlayer, int maxTotal) {
		// For example limits(0, 500000) gives perPlayer 1 and total 100000.
		perPlayer = Math.clamp(maxPerPlayer, 1, CEILING);
		total = Math.clamp(maxTotal, 1, CEILING);
	}

	int perPlayer() { return perPlayer; }

	int total() { return total; }

	/**
	 * A copy, so callers may iterate while the store changes.
	 */
	Collection<Artwork> all() { return List.copyOf(artworks.values()); }

	/** One artwork by id, or null. */
	Artwork get(UUID id) { return id == null ? null : artworks.get(id); }

	Artwork byMap(int mapId) { return byMap.get(mapId); }

	/** A snapshot of every map that currently belongs to an artwork. */
	Set<Integer> mapIds() { return Set.copyOf(byMap.keySet()); }

	/**
	 * A linear scan sorted oldest first; create uses its size for the per-player cap.
	 */
	List<Artwork> byArtist(UUID artist) {
		List<Artwork> own = new ArrayList<>();
		for (Artwork artwork : artworks.values()) if (artwork.artist.equals(artist)) own.add(artwork);
		own.sort(Comparator.comparingLong(a -> a.created));
		return own;
	}

	/** Find an artwork by id or id prefix of at least four characters; returns null if unknown or the prefix is ambiguous. */
	Artwork find(String idOrPrefix) {
		// UUID strings are lowercase, so "ABCD" matches an id starting with "abcd"; shorter input,
		// no match or two matches all give null.
		if (idOrPrefix == null || idOrPrefix.length() < 4) return null;
		String wanted = idOrPrefix.toLowerCase(Locale.ROOT);
		Artwork found = null;
		for (Artwork artwork : artworks.values()) if (artwork.id.toString().startsWith(wanted)) {
			if (found != null) return null; // ambiguous
			found = artwork;
		}
		return found;
	}

	/** All artworks, most-reported first, then most recently changed first. */
	List<Artwork> review() {
		List<Artwork> list = new ArrayList<>(artworks.values());
		// Two artworks with 3 reports each are ordered by changed descending, and both come before
		// one with 2 reports.
		list.sort(Comparator.<Artwork> comparingInt(a -> a.reports.size()).reversed()
			.thenComparing(Comparator.comparingLong((Artwork a) -> a.changed).reversed()));
		return list;
	}

	/** Submitted unapproved artworks by change time, or reported artworks by the time of their first report. */
	List<Artwork> queue(boolean approvals) {
		// In report mode the sort key is the time of whichever report the reports map iterates
		// first.
		return artworks.values().stream()
			.filter(artwork -> approvals ? !artwork.approved && artwork.submitted : !artwork.reports.isEmpty())
			.sorted(Comparator.comparingLong(artwork -> approvals ? artwork.changed : artwork.reports.values().iterator().next().at()))
			.toList();
	}

	/** Create a blank artwork and save the index; nothing is kept if the index cannot be saved. */
	Outcome create(UUID artist, String artistName, String name, boolean unlimited, long now) {
		// The checks run in this order: read-only, ban, name, per-player cap (skipped when
		// unlimited), then the total cap, which applies even to unlimited artists.
		if (readOnly) return new Outcome(Result.UNAVAILABLE, null);
		if (bans.containsKey(artist)) return new Outcome(Result.BANNED, null);
		String clean = name == null ? "" : name.strip();
		if (!ExhibitionStore.text(clean, NAME_LENGTH, false))
			return new Outcome(Result.INVALID, null);
		if (!unlimited && byArtist(artist).size() >= perPlayer) return new Outcome(Result.LIMIT, null);
		if (artworks.size() >= total) return new Outcome(Result.TOTAL_LIMIT, null);
		Artwork artwork = new Artwork(UUID.randomUUID(), artist, artistName, clean, now);
		// The canvas exists only in memory until savePixels; until then pixels() treats the
		// missing file as a blank picture, not as data loss.
		artwork.canvas(new PaintCanvas(PaintPalette.WHITE));
		artworks.put(artwork.id, artwork);
		// Removing the artwork again keeps memory matching the file that is on disk.
		if (!saveIndex()) { artworks.remove(artwork.id); return new Outcome(Result.UNAVAILABLE, null); }
		return new Outcome(Result.SAVED, artwork);
	}

	/** Bind a live artwork to a map, replacing its previous map. */
	Result bind(Artwork artwork, int mapId) {
		// The identity check rejects Artwork objects left over from before a reload.
		if (readOnly || artwork == null || artworks.get(artwork.id) != artwork) return Result.UNAVAILABLE;
		Artwork other = byMap.get(mapId);
		if (other != null && other != artwork) return Result.DUPLICATE;
		// The old map is released before the new one is taken; rebinding to the current map
		// removes and puts the same entry, so nothing changes.
		if (artwork.mapId >= 0) byMap.remove(artwork.mapId);
		artwork.mapId = mapId;
		byMap.put(mapId, artwork);
		// If the index cannot be written, the binding stays in memory only.
		return saveIndex() ? Result.SAVED : Result.PENDING;
	}

	/** Rename one live artwork. */
	Result rename(Artwork artwork, String name) {
		if (readOnly) return Result.UNAVAILABLE;
		// Unlike bind, a stale or unknown artwork gives MISSING, and a read-only store gives
		// UNAVAILABLE.
		if (artwork == null || artworks.get(artwork.id) != artwork) return Result.MISSING;
		String clean = name == null ? "" : name.strip();
		if (!ExhibitionStore.text(clean, NAME_LENGTH, false)) return Result.INVALID;
		artwork.name = clean;
		return saveIndex() ? Result.SAVED : Result.PENDING;
	}

	/** Save flags already changed on a live artwork. */
	Result flags(Artwork artwork) {
		if (readOnly) return Result.UNAVAILABLE;
		if (artwork == null || artworks.get(artwork.id) != artwork) return Result.MISSING;
		return saveIndex() ? Result.SAVED : Result.PENDING;
	}

	/** Record a report and copy the reported picture to a snapshot file. */
	Result report(Artwork artwork, UUID reporter, String reporterName, String reason, long now) {
		return report(artwork, reporter, reporterName, reason, now, false);
	}

	/**
	 * With published true the frozen public picture is snapshotted instead of the working canvas.
	 */
	Result report(Artwork artwork, UUID reporter, String reporterName, String reason, long now, boolean published) {
		if (readOnly) return Result.UNAVAILABLE;
		if (artwork == null || artworks.get(artwork.id) != artwork) return Result.MISSING;
		String text = reason == null ? "" : reason.strip();
		if (!ExhibitionStore.text(text, REASON_LENGTH, true)) return Result.INVALID;
		// Each player reports an artwork once, and never their own.
		if (artwork.reports.containsKey(reporter) || artwork.artist.equals(reporter))
			return Result.DUPLICATE;
		PaintCanvas current = published ? publishedPixels(artwork) : pixels(artwork);
		// pixels() may have just set keepFile, which is why that flag is checked after the load.
		if (current == null || artwork.keepFile) return Result.UNAVAILABLE;
		// The snapshot is written before the report is recorded, so the index never lists a
		// snapshot report whose file write failed.
		try {
			Path snapshot = reportFile(artwork, reporter);
			Files.createDirectories(snapshot.getParent());
			files.write(snapshot, ArtworkPng.write(current.copy(), palette));
		} catch (IOException failure) { return Result.UNAVAILABLE; }
		artwork.reports.put(reporter, new Artwork.Report(reporter, reporterName, text, now, true));
		return saveIndex() ? Result.SAVED : Result.PENDING;
	}

	/** Queue the current pixels, wait for the writer and report whether they are saved. */
	boolean persistCurrent(Artwork art) {
		// Joining the empty task blocks the caller until the writer reaches it; with a writer that
		// runs tasks one at a time in order, the queued write has then ended and unsaved reflects
		// it. When nothing was queued the result is just the current unsaved flag.
		if (art.keepFile || readOnly) return false;
		writePixels(art);
		CompletableFuture.runAsync(() -> {}, writer).join();
		return !art.unsaved;
	}

	/** Freeze the current picture as the public face; later edits do not replace it. */
	boolean publishPixels(Artwork art) {
		// pixels() runs first because a failed lazy load sets keepFile.
		PaintCanvas current = pixels(art);
		if (art.keepFile) return false;
		try {
			Path directory = folder.resolve("approved");
			Files.createDirectories(directory);
			// Written on the caller's thread, not on the writer.
			files.write(directory.resolve(art.id + ".png"), ArtworkPng.write(current.copy(), palette));
			// A detached copy, so later edits mutate only the workspace.
			art.publishedPicture = new PaintCanvas(current.copy(), PaintPalette.WHITE);
			art.publishedSnapshot = true;
			return true;
		} catch (IOException failure) {
			log.warning("Approved revision not saved: " + failure.getMessage());
			return false;
		}
	}

	PaintCanvas publishedPixels(Artwork art) {
		// The file is read once and cached; a failed read leaves the cache null, so the next call
		// tries again.
		if (art == null || !art.publishedSnapshot) return null;
		if (art.publishedPicture == null) try {
			art.publishedPicture = new PaintCanvas(ArtworkPng.read(
				Files.readAllBytes(folder.resolve("approved").resolve(art.id + ".png")), palette), PaintPalette.WHITE);
		} catch (IOException failure) {
			log.warning("Approved revision unavailable: " + failure.getMessage());
		}
		return art.publishedPicture;
	}

	/** The picture seen by the first reporter, or the current picture when there are no reports. */
	PaintCanvas reviewPixels(Artwork artwork) {
		if (artwork == null) return null;
		// Without reports there are no snapshots, so the working picture is shown.
		if (artwork.reports.isEmpty()) return pixels(artwork);
		return reviewPixels(artwork, artwork.reports.keySet().iterator().next());
	}

	private Path reportFile(Artwork artwork, UUID reporter) {
		return folder.resolve("reported").resolve(artwork.id.toString()).resolve(reporter + ".png");
	}

	/** The picture evaluated by one pending reporter; reports without a snapshot fall back to the current picture. */
	PaintCanvas reviewPixels(Artwork artwork, UUID reporter) {
		if (artwork == null || !artwork.reports.containsKey(reporter)) return null;
		Path file = reportFile(artwork, reporter);
		// A report stored without a snapshot has no file, so the working picture stands in.
		if (!artwork.reports.get(reporter).snapshot()) return pixels(artwork);
		// computeIfAbsent records nothing when the loader returns null, so a failed read is
		// retried on the next call.
		return artwork.reportedPictures.computeIfAbsent(reporter, id -> {
		try {
			return new PaintCanvas(ArtworkPng.read(Files.readAllBytes(file), palette), PaintPalette.WHITE);
		} catch (IOException failure) {
			log.warning("Report snapshot unavailable: " + failure.getMessage());
			return null;
		}
		});
	}

	Result clearReports(Artwork artwork) {
		if (readOnly) return Result.UNAVAILABLE;
		if (artwork == null || artworks.get(artwork.id) != artwork) return Result.MISSING;
		// The reporters are copied before clearing so their files can still be located after the
		// save.
		Set<UUID> reporters = Set.copyOf(artwork.reports.keySet());
		// Only the report snapshots are removed; the published picture stays.
		artwork.reportedPictures.clear();
		artwork.reports.clear();
		// Files are removed only after the index was saved, so an index that still lists the
		// reports never points at deleted snapshots.
		if (!saveIndex()) return Result.PENDING;
		for (UUID reporter : reporters) try {
			Files.deleteIfExists(reportFile(artwork, reporter));
		} catch (IOException failure) {
			log.warning("Resolved report snapshot retained: " + failure.getMessage());
		}
		return Result.SAVED;
	}

	Result delete(Artwork artwork) {
		if (readOnly) return Result.UNAVAILABLE;
		if (artwork == null || artworks.get(artwork.id) != artwork) return Result.MISSING;
		// Archive PNG and metadata first, then remove from memory and save the index, undoing the
		// removal if that fails; the original file goes last.
		Path archive = folder.resolve("deleted");
		try {
			PaintCanvas canvas = pixels(artwork); // the archive is what restore reads back
			if (artwork.keepFile) return Result.UNAVAILABLE; // never archive-then-delete data the store cannot read
			Files.createDirectories(archive);
			files.write(archive.resolve(artwork.id + ".png"), ArtworkPng.write(canvas.copy(), palette));
			YamlConfiguration meta = new YamlConfiguration();
			encode(meta, "", artwork);
			files.write(archive.resolve(artwork.id + ".yml"), meta);
		} catch (IOException failure) {
			log.warning("Archive failed for " + artwork.id + ": " + failure.getMessage());
			return Result.UNAVAILABLE;
		}
		artworks.remove(artwork.id);
		// The two-argument remove drops the entry only while it still points at this artwork.
		if (artwork.mapId >= 0) byMap.remove(artwork.mapId, artwork);
		if (!saveIndex()) {
			artworks.put(artwork.id, artwork);
			if (artwork.mapId >= 0) byMap.put(artwork.mapId, artwork);
			return Result.UNAVAILABLE;
		}
		// Deleting on the writer puts this after any pixel write already queued for the artwork.
		writer.execute(() -> {
			try { Files.deleteIfExists(pixelFile(artwork)); }
			catch (IOException failure) { log.warning("Archived original retained: " + failure.getMessage()); }
		});
		return Result.SAVED;
	}

	/** Ids of archived artworks starting with the prefix that are not in the index, at most 50. */
	List<String> archived(String prefix) {
		Path archive = folder.resolve("deleted");
		if (!Files.isDirectory(archive)) return List.of();
		// Only .yml files count, since restore needs the metadata; results are sorted and capped
		// at 50.
		try (Stream<Path> entries = Files.list(archive)) {
			return entries.map(p -> p.getFileName().toString())
				.filter(n -> n.endsWith(".yml") && n.startsWith(prefix))
				.map(n -> n.substring(0, n.length() - 4))
				.filter(id -> find(id) == null) // skip ids still in the index
				.sorted().limit(50).toList();
		} catch (IOException failure) {
			return List.of();
		}
	}

	/** Bring an archived artwork back to life under the same id. */
	Result restore(UUID id) {
		// An id still in the index is never restored over itself.
		if (readOnly || artworks.containsKey(id)) return Result.UNAVAILABLE;
		Path archive = folder.resolve("deleted");
		try {
			YamlConfiguration meta = new YamlConfiguration();
			// delete wrote this with encode and an empty prefix, so decode reads the same keys.
			meta.load(archive.resolve(id + ".yml").toFile());
			Artwork art = decode(id.toString(), meta);
			// A map taken since deletion blocks the restore and leaves the archive untouched.
			if (art.mapId >= 0 && byMap.containsKey(art.mapId)) return Result.DUPLICATE;
			byte[] png = Files.readAllBytes(archive.resolve(id + ".png"));
			art.canvas(new PaintCanvas(ArtworkPng.read(png, palette), PaintPalette.WHITE)); // fail before publishing identity or releasing the archive
			CompletableFuture.runAsync(() -> {}, writer).join(); // a stale pixel task must precede this copy
			files.write(pixelFile(art), png); // file before index: a crash between them leaves an archive copy, never an index entry pointing at nothing
			artworks.put(id, art);
			if (art.mapId >= 0) byMap.put(art.mapId, art);
			// The archive files stay in place; archived() hides ids found in the index.
			return saveIndex() ? Result.SAVED : Result.PENDING;
		} catch (Exception failure) {
			log.warning("Restore failed for " + id + ": " + failure.getMessage());
			return Result.UNAVAILABLE;
		}
	}

	Ban ban(UUID player) { return bans.get(player); }

	Collection<Ban> bans() { return List.copyOf(bans.values()); }

	Result ban(UUID player, String name, String reason, String by, long now) {
		if (readOnly) return Result.UNAVAILABLE;
		String text = reason == null ? "" : reason.strip();
		if (!ExhibitionStore.text(text, REASON_LENGTH, true)) return Result.INVALID;
		// A second ban for the same player replaces the first; existing artworks are left as they
		// are.
		bans.put(player, new Ban(player, name, text, by, now));
		return saveIndex() ? Result.SAVED : Result.PENDING;
	}

	Result unban(UUID player) {
		if (readOnly) return Result.UNAVAILABLE;
		if (bans.remove(player) == null) return Result.MISSING;
		return saveIndex() ? Result.SAVED : Result.PENDING;
	}

	int previewMap() { return previewMap; }

	void previewMap(int mapId) {
		// The saveIndex result is ignored, so on a read-only store or a failed write the new id
		// lives only in memory.
		previewMap = mapId;
		saveIndex();
	}

	Path pixelFile(Artwork artwork) { return folder.resolve(artwork.id + ".png"); }

	/** Load an artwork's picture on first use; a missing file gives a blank canvas. */
	PaintCanvas pixels(Artwork artwork) {
		// Once a canvas is installed the file is never read again, even after keepFile was set.
		if (artwork.loaded()) return artwork.canvas();
		Path file = pixelFile(artwork);
		PaintCanvas canvas = new PaintCanvas(PaintPalette.WHITE);
		// notExists is false both when the file exists and when its state is unknown, so an
		// undeterminable file is still read.
		if (!Files.notExists(file)) { // a missing file is a new artwork, not data loss
			byte[] bytes;
			try { bytes = Files.readAllBytes(file); }
			catch (IOException unreadable) { // possibly transient: protect the original for a later lazy load
				artwork.keepFile = true;
				log.warning("Artwork " + artwork.id + " (" + artwork.name + "): its picture could not be read (" + unreadable.getMessage() + "); it is shown blank and not saved until the next start.");
				// A blank canvas is installed with keepFile set, so edits to it are never written
				// over the unread original.
				artwork.canvas(canvas);
				return canvas;
			}
			// On a decode failure the blank canvas made above is installed instead.
			try { canvas = new PaintCanvas(ArtworkPng.read(bytes, palette), PaintPalette.WHITE); }
			catch (IOException | RuntimeException failure) { // any decoding or validation failure
				artwork.keepFile = true;
				log.warning("Artwork " + artwork.id + " (" + artwork.name + "): its picture could not be read (" + failure.getMessage() + "); original retained, editing disabled.");
			}
		}
		artwork.canvas(canvas);
		return canvas;
	}

	/** Queue an artwork's unsaved pixels on the writer and save the index. */
	void savePixels(Artwork artwork) {
		if (writePixels(artwork)) saveIndex();
	}

	private boolean writePixels(Artwork artwork) {
		// A revision that is already queued is not queued twice, and stale or unreadable artworks
		// are skipped.
		if (readOnly || artwork.keepFile || !artwork.loaded() || !artwork.unsaved
			|| artwork.queuedRevision == artwork.revision || artworks.get(artwork.id) != artwork) return false;
		byte[] png;
		try {
			// Encoding a copy on the caller's thread freezes these pixels, so edits made while the
			// task waits do not leak into the file.
			png = ArtworkPng.write(artwork.canvas().copy(), palette);
		} catch (IOException failure) {
			log.log(Level.WARNING, "Artwork " + artwork.id + " not saved", failure);
			return false;
		}
		Path file = pixelFile(artwork);
		long revision = artwork.revision;
		artwork.queuedRevision = revision;
		writer.execute(() -> {
			try {
				Files.createDirectories(folder); // tolerant of an operator deleting the folder at runtime
				files.write(file, png);
				// If revision 4 was queued and an edit raised it to 5 before the write ended,
				// persistedRevision becomes 4 but unsaved stays true, so a later writePixels
				// queues revision 5.
				synchronized (artwork) {
					artwork.persistedRevision = revision;
					if (artwork.revision == revision) artwork.unsaved = false;
				}
				savedPixels.add(artwork.id);
			} catch (IOException failure) {
				// The reset only happens when no newer revision was queued meanwhile, so this same
				// revision can be queued again.
				if (artwork.queuedRevision == revision) artwork.queuedRevision = -1;
				log.warning("Artwork " + artwork.id + " (" + artwork.name + ") not saved: " + failure.getMessage());
			}
		});
		return true;
	}

	/** Queue every unsaved picture and save the index when anything was queued or is pending. */
	void saveAll() {
		boolean any = false;
		// The copy keeps the loop independent of changes to the map during the loop.
		for (Artwork artwork : List.copyOf(artworks.values())) if (artwork.unsaved) any |= writePixels(artwork);
		// One index write covers every queued picture plus any earlier failed write.
		if (any || indexPending) saveIndex();
	}

	private static void encode(YamlConfiguration yaml, String prefix, Artwork artwork) {
		yaml.set(prefix + "artist", artwork.artist.toString());
		yaml.set(prefix + "artist-name", artwork.artistName);
		yaml.set(prefix + "name", artwork.name);
		yaml.set(prefix + "created", artwork.created);
		yaml.set(prefix + "changed", artwork.changed);
		yaml.set(prefix + "size", artwork.size());
		// -1 while no map is bound.
		yaml.set(prefix + "map", artwork.mapId);
		yaml.set(prefix + "hidden", artwork.hidden);
		yaml.set(prefix + "locked", artwork.locked);
		yaml.set(prefix + "copy", artwork.copyAllowed);
		yaml.set(prefix + "approved", artwork.approved);
		yaml.set(prefix + "published-snapshot", artwork.publishedSnapshot);
		yaml.set(prefix + "submitted", artwork.submitted);
		List<Map<String, Object>> reports = new ArrayList<>();
		for (Artwork.Report report : artwork.reports.values()) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("by", report.reporter().toString());
			entry.put("name", report.reporterName());
			entry.put("reason", report.reason());
			entry.put("at", report.at());
			entry.put("snapshot", report.snapshot());
			reports.add(entry);
		}
		yaml.set(prefix + "reports", reports);
	}

	/**
	 * The whole file is rebuilt from memory every time, so memory is the only source of truth
	 * while the store is writable.
	 */
	private boolean saveIndex() {
		if (readOnly) return false;
		YamlConfiguration yaml = new YamlConfiguration();
		yaml.options().setHeader(List.of("Vystorm Gallery artworks: painted pictures (pixels in artworks/<id>.png). Edit only while the server is stopped."));
		yaml.set("version", 1);
		if (previewMap >= 0) yaml.set("preview-map", previewMap);
		yaml.createSection("artworks");
		for (Artwork artwork : artworks.values()) {
			encode(yaml, "artworks." + artwork.id + ".", artwork);
		}
		yaml.createSection("bans");
		for (Ban ban : bans.values()) {
			String prefix = "bans." + ban.player() + ".";
			yaml.set(prefix + "name", ban.name());
			yaml.set(prefix + "reason", ban.reason());
			yaml.set(prefix + "by", ban.by());
			yaml.set(prefix + "at", ban.at());
		}
		byte[] bytes = yaml.saveToString().getBytes(StandardCharsets.UTF_8);
		try {
			Files.createDirectories(index.getParent());
			files.write(index, bytes);
			// pendingActions is cleared only here, after the bytes reached disk.
			indexPending = false; pendingActions.clear();
			return true;
		} catch (IOException failure) {
			// Memory keeps the change; indexPending lets saveAll retry the write later.
			indexPending = true; log.warning("artworks.yml pending: " + failure.getMessage()); return false;
		}
	}

}
