/*
 * Binds gallery artworks to map views and draws them, choosing per viewer whether the real
 * picture, the last published version or a placeholder pattern appears. create and attachAll put
 * one ArtworkRenderer on each bound view and a single PreviewRenderer on the review map. Edits
 * arrive through push or reattach, which redraw the canvases each renderer has already served.
 * shown() holds the visibility rules, and draw() turns a Shown value plus pixels into canvas
 * writes. A renderer must be rebuilt whenever contextual() flips for its artwork.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Renders gallery artworks onto map items and applies the visibility rules to them.
 */
final class ArtworkMaps {
    private final ArtworkStore store;
    private final Predicate<Player> moderator;
    private final BooleanSupplier approvalRequired;

    enum Shown {
        /** The picture itself: artist or moderator during review, anyone after approval. */
        PICTURE,
        /** The last public version while newer changes await approval. */
        PUBLISHED,
        /** Hidden artwork. */
        HIDDEN,
        /** Pending work with no published version yet, as seen by others. */
        PENDING,
        /** Deleted artwork. */
        DELETED,
        /** Review preview with no current selection. */
        NOTHING
    }

    /**
     * The renderer installed per map id; attach and reattach keep it in step with the view.
     */
    private final Map<Integer, ArtworkRenderer> renderers = new HashMap<>();
    private PreviewRenderer preview;

    ArtworkMaps(ArtworkStore store, Predicate<Player> moderator, BooleanSupplier approvalRequired) {
        this.store = store;
        this.moderator = moderator;
        this.approvalRequired = approvalRequired;
    }

    // --- binding and attaching -----------------------------------------------

    MapView create(World world, Artwork artwork) {
        // The map is bound in the store before any renderer is attached, so a failed bind returns
        // null and leaves the new view without an artwork renderer.
        MapView view = Bukkit.createMap(world);
        if (store.bind(artwork, view.getId()) != ArtworkStore.Result.SAVED) {
            return null;
        }
        attach(view);
        return view;
    }

    /** At startup: attach renderers to every bound view and to the preview view. */
    void attachAll() {
        for (int id : store.mapIds()) {
            MapView view = Bukkit.getMap(id);
            if (view != null) {
                attach(view);
            }
        }
        // A negative preview id means no review map exists yet.
        if (store.previewMap() >= 0) {
            MapView view = Bukkit.getMap(store.previewMap());
            if (view != null) {
                attachPreview(view);
            }
        }
    }

    void attach(MapView view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // The review map never gets an artwork renderer, even if an artwork were bound to that id.
        if (id == store.previewMap()) {
            attachPreview(view);
            return;
        }
        Artwork artwork = store.byMap(id);
        if (artwork == null) {
            return;
        }
        ArtworkRenderer current = renderers.get(id);
        boolean contextual = contextual(artwork);
        // Nothing is done when the same renderer is still installed in the right mode. Otherwise
        // the view is stripped and rebuilt, so no default or stale renderer draws over the
        // artwork.
        if (current != null && view.getRenderers().contains(current)
                && current.isContextual() == contextual) {
            return;
        }
        for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(renderer);
        }
        // Locked and with no position tracking, the map shows only what the renderer draws.
        view.setTrackingPosition(false);
        view.setUnlimitedTracking(false);
        view.setLocked(true);
        ArtworkRenderer renderer = new ArtworkRenderer(this, artwork.id, contextual);
        view.addRenderer(renderer);
        renderers.put(id, renderer);
    }

    /**
     * Per-player rendering is needed only while viewers may see different versions: the artwork is
     * visible and unapproved, and approval is switched on.
     */
    boolean contextual(Artwork artwork) {
        return artwork != null && !artwork.hidden && approvalRequired.getAsBoolean()
                && !artwork.approved;
    }

    // --- what a viewer may see -----------------------------------------------

    Shown shown(UUID artworkId, Player viewer) {
        Artwork artwork = store.get(artworkId);
        if (artwork == null) {
            return Shown.DELETED;
        }
        if (artwork.hidden) {
            return Shown.HIDDEN;
        }
        if (approvalRequired.getAsBoolean() && !artwork.approved) {
            Shown publicVersion = artwork.publishedSnapshot ? Shown.PUBLISHED : Shown.PENDING;
            if (viewer == null) {
                return publicVersion;
            }
            return viewer.getUniqueId().equals(artwork.artist) || moderator.test(viewer)
                    ? Shown.PICTURE : publicVersion;
        }
        return Shown.PICTURE;
    }

    /** The artwork's current pixels, or null when it is gone. */
    PaintCanvas pixels(UUID artworkId) {
        Artwork artwork = store.get(artworkId);
        return artwork == null ? null : store.pixels(artwork);
    }

    // --- pushing pixels onto live maps ----------------------------------------

    void push(Artwork artwork, int[] rect) {
        ArtworkRenderer renderer = artwork.mapId < 0 ? null : renderers.get(artwork.mapId);
        if (renderer == null) {
            return;
        }
        // If the contextual mode no longer matches, the whole renderer is replaced instead of
        // drawing a partial area.
        boolean contextual = contextual(artwork);
        if (renderer.isContextual() != contextual) {
            reattach(artwork);
            return;
        }
        renderer.push(rect);
    }

    /**
     * Redraws the artwork's whole map, replacing the renderer when its contextual mode changed.
     */
    void reattach(Artwork artwork) {
        if (artwork == null || artwork.mapId < 0) {
            return;
        }
        MapView view = Bukkit.getMap(artwork.mapId);
        if (view == null) {
            return;
        }
        ArtworkRenderer old = renderers.get(artwork.mapId);
        // In the same mode a full redraw with a null rect is enough. Otherwise the old entry is
        // dropped first, so attach does not find it and return early.
        if (old != null && old.isContextual() == contextual(artwork)) {
            old.push(null);
            return;
        }
        renderers.remove(artwork.mapId);
        attach(view);
    }

    /** Redraws the map of a deleted artwork. */
    void deleted(int mapId) {
        ArtworkRenderer renderer = renderers.get(mapId);
        if (renderer != null) {
            renderer.push(null);
        }
    }

    MapView view(Artwork artwork) {
        return artwork == null || artwork.mapId < 0 ? null : Bukkit.getMap(artwork.mapId);
    }

    /** Sends the artwork's map to the player. */
    void send(Player player, Artwork artwork) {
        MapView view = view(artwork);
        if (view != null) {
            player.sendMap(view);
        }
    }

    // --- the protected review preview -------------------------------------------

    MapView previewView(World world) {
        // Reuses the stored preview map while it still exists, otherwise creates one and records
        // its id in the store.
        MapView view = store.previewMap() >= 0 ? Bukkit.getMap(store.previewMap()) : null;
        if (view == null) {
            view = Bukkit.createMap(world);
            store.previewMap(view.getId());
        }
        attachPreview(view);
        return view;
    }

    // Selects what the moderator's preview map shows.
    void preview(Player moderatorPlayer, Artwork artwork, UUID reporter) {
        if (preview == null) {
            return;
        }
        preview.choose(moderatorPlayer.getUniqueId(), artwork == null ? null : artwork.id, reporter);
    }

    void forget(UUID player) {
        if (preview != null) {
            preview.choose(player, null, null);
        }
    }

    private void attachPreview(MapView view) {
        // A new PreviewRenderer starts with no selections, so every moderator's earlier choice
        // held by the old one is dropped.
        if (preview != null && view.getRenderers().contains(preview)) {
            return;
        }
        for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(renderer);
        }
        view.setTrackingPosition(false);
        view.setUnlimitedTracking(false);
        view.setLocked(true);
        preview = new PreviewRenderer(this);
        view.addRenderer(preview);
    }

    // --- drawing ---------------------------------------------------------------

    static byte patternPixel(Shown shown, int x, int y) {
        return switch (shown) {
            case PICTURE, PUBLISHED -> PaintPalette.WHITE;
            case HIDDEN -> (((x + y) / 8) % 2 == 0)
                    ? (byte) 26 : (byte) 25;
            case PENDING -> (((x + y) / 8) % 2 == 0) ? (byte) 34 : (byte) 33;
            case DELETED, NOTHING -> PaintPalette.WHITE;
        };
    }

    /**
     * rect is {x, y, width, height}, clipped at 128 on the right and bottom, and null redraws the
     * whole 128 by 128 canvas. Example: {120, 0, 16, 4} writes x 120 to 127 and y 0 to 3. Source
     * pixels are read row-major as y*128+x, and only for PICTURE or PUBLISHED; in any other case
     * the pattern fills the area.
     */
    static void draw(MapCanvas canvas, Shown shown, PaintCanvas pixels, int[] rect) {
        int x0 = rect == null ? 0 : rect[0];
        int y0 = rect == null ? 0 : rect[1];
        int x1 = rect == null ? PaintCanvas.SIZE : Math.min(PaintCanvas.SIZE, x0 + rect[2]);
        int y1 = rect == null ? PaintCanvas.SIZE : Math.min(PaintCanvas.SIZE, y0 + rect[3]);
        byte[] source = shown == Shown.PICTURE || shown == Shown.PUBLISHED
                ? pixels == null ? null : pixels.pixels() : null;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                canvas.setPixel(x, y, source != null ? source[y * PaintCanvas.SIZE + x] : patternPixel(shown, x, y));
            }
        }
    }

    /** The per-map renderer that serves one artwork, watching player visibility. */
    static final class ArtworkRenderer extends MapRenderer {
        private final ArtworkMaps maps;
        private final UUID artwork;
        /**
         * What was last drawn on a canvas: the viewer it belongs to (kept only in contextual
         * mode), the state shown and the pixel version.
         */
        private record State(UUID viewer, Shown shown, int version) {
        }
        // Per delivered canvas.
        private final Map<MapCanvas, State> canvases = new WeakHashMap<>();

        ArtworkRenderer(ArtworkMaps maps, UUID artwork, boolean contextual) {
            super(contextual);
            this.maps = maps;
            this.artwork = artwork;
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            // A non-contextual renderer asks with a null viewer, so every player sees the public
            // version on the one shared canvas.
            Shown shown = maps.shown(artwork, isContextual() ? player : null);
            PaintCanvas pixels = shown == Shown.PUBLISHED
                    ? maps.store.publishedPixels(maps.store.get(artwork))
                    : shown == Shown.PICTURE ? maps.pixels(artwork) : null;
            int version = pixels == null ? 0 : pixels.version();
            State before = canvases.get(canvas);
            // The redraw is skipped when both the state and the pixel version match; version 0
            // stands for no pixels.
            if (before != null && before.shown() == shown
                    && before.version() == version) {
                return;
            }
            draw(canvas, shown, pixels, null);
            canvases.put(canvas, new State(isContextual() && player != null
                    ? player.getUniqueId() : null, shown, version));
        }

        /** Redraws the area on every tracked canvas, or all of it when rect is null or what is shown changed. */
        void push(int[] rect) {
            for (Map.Entry<MapCanvas, State> entry : new ArrayList<>(canvases.entrySet())) {
                State state = entry.getValue();
                Player viewer = state.viewer() == null ? null : Bukkit.getPlayer(state.viewer());
                // A contextual canvas whose player is offline is skipped until that player renders
                // it again.
                if (isContextual() && viewer == null) {
                    continue;
                }
                Shown shown = maps.shown(artwork, viewer);
                PaintCanvas pixels = shown == Shown.PUBLISHED
                        ? maps.store.publishedPixels(maps.store.get(artwork))
                        : shown == Shown.PICTURE ? maps.pixels(artwork) : null;
                MapCanvas target = entry.getKey();
                // A partial rect is drawn only when the state is unchanged. A switch, for example
                // from PENDING to PICTURE, redraws the whole canvas.
                draw(target, shown, pixels, shown == state.shown() ? rect : null);
                entry.setValue(new State(state.viewer(), shown,
                        pixels == null ? 0 : pixels.version()));
            }
        }
    }

    /** The one review map: shows each moderator the artwork they last selected. */
    static final class PreviewRenderer extends MapRenderer {
        private final ArtworkMaps maps;
        private record Selection(UUID artwork, UUID reporter) {
        }
        /**
         * Each moderator's latest selection, keyed by player id; choose with a null artwork clears
         * it.
         */
        private final Map<UUID, Selection> chosen = new HashMap<>();
        private final Map<MapCanvas, int[]> drawn = new WeakHashMap<>();

        PreviewRenderer(ArtworkMaps maps) {
            // Always contextual, so each moderator sees their own selection on the shared review
            // map.
            super(true);
            this.maps = maps;
        }

        void choose(UUID viewer, UUID artwork, UUID reporter) {
            if (artwork == null) {
                chosen.remove(viewer);
            } else {
                chosen.put(viewer, new Selection(artwork, reporter));
            }
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            // Players with no selection and non-moderators end up with null pixels and get the
            // NOTHING pattern.
            Selection selection = player == null ? null : chosen.get(player.getUniqueId());
            Artwork artwork = selection == null ? null : maps.store.get(selection.artwork());
            // Only moderators see the selected artwork.
            PaintCanvas pixels = artwork == null || !maps.moderator.test(player) ? null
                    : selection.reporter() == null ? maps.store.reviewPixels(artwork)
                    : maps.store.reviewPixels(artwork, selection.reporter());
            // The key is the identity of the pixel object plus its version, so moving to another
            // artwork or report, or editing the same one, forces a redraw. With no pixels the
            // version is -1.
            int[] key = new int[]{System.identityHashCode(pixels),
                    pixels == null ? -1 : pixels.version()};
            int[] before = drawn.get(canvas);
            if (before != null && before[0] == key[0] && before[1] == key[1]) {
                return;
            }
            draw(canvas, pixels == null ? Shown.NOTHING : Shown.PICTURE, pixels, null);
            drawn.put(canvas, key);
        }
    }
}
