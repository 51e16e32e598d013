/*
 * Holds one gallery artwork's metadata, moderation flags, reports and save counters, and acts as
 * the paint target whose canvas and history are created on first use. Painting code reaches the
 * canvas through canvas() and reports each edit through changed(), which bumps revision and sets
 * unsaved for the save bookkeeping.
 */
package at.pelnolin.vystormgallery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One entry in the gallery. */
final class Artwork implements EaselPen.Target {
    final UUID id;
    final UUID artist;
    String artistName;
    String name;
    final long created;
    long changed;
    // The bound map id, or -1 when none.
    int mapId = -1;

    boolean hidden;
    boolean locked;
    boolean copyAllowed;
    boolean approved = true;

    final Map<UUID, Report> reports = new LinkedHashMap<>();

    private PaintCanvas canvas;
    PaintCanvas publishedPicture;
    /** The picture each report judged, by reporter. */
    final Map<UUID, PaintCanvas> reportedPictures = new LinkedHashMap<>();
    boolean publishedSnapshot;
    boolean submitted = true;
    private PaintHistory history;

    boolean keepFile;

    // Save bookkeeping: revision counts edits, the other two track which revision was queued and saved.
    volatile boolean unsaved;
    volatile long revision;
    volatile long queuedRevision = -1L;
    volatile long persistedRevision;

    Artwork(UUID id, UUID artist, String artistName, String name, long created) {
        this.id = id;
        this.artist = artist;
        this.artistName = artistName;
        this.name = name;
        this.created = created;
        this.changed = created;
    }

    String size() {
        return "1x1";
    }

    /**
     * This turns true after the first canvas() call as well as after canvas(loaded), because
     * canvas() builds a blank canvas on demand.
     */
    boolean loaded() {
        return canvas != null;
    }

    @Override
    public PaintCanvas canvas() {
        if (canvas == null) {
            canvas = new PaintCanvas(PaintPalette.WHITE);
        }
        return canvas;
    }

    void canvas(PaintCanvas loaded) {
        canvas = loaded;
    }

    @Override
    public PaintHistory history() {
        if (history == null) {
            history = new PaintHistory();
        }
        return history;
    }

    @Override
    public synchronized void changed() {
        revision++;
        unsaved = true;
        changed = System.currentTimeMillis();
    }

    /**
     * Hidden always wins; otherwise the artwork is public if approved, if an earlier version was
     * published, or if approval is off. Example: not hidden, unapproved, no snapshot and approval
     * required gives false.
     */
    boolean publicFor(boolean approvalRequired) {
        return !hidden && (approved || publishedSnapshot || !approvalRequired);
    }

    String shortId() {
        return id.toString().substring(0, 8);
    }

    /** A report on this artwork. */
    record Report(UUID reporter, String reporterName, String reason, long at, boolean snapshot) {
    }
}
