/*
 * Registers three Vystorm panels under the plugin owner (the player's own artworks, the painting
 * tools and the moderation queue) and renders each one from PaintFeature and its ArtworkStore.
 * Each panel has an access check, a render function and a chest-menu fallback. Callers open a
 * panel through openMine, openTools or openReview, which return false when nothing opened so the
 * caller can show the chest menu instead. The item a player last picked in the collection list and
 * in the review list is kept in two maps keyed by player UUID. forget drops one player's entries,
 * and close releases every panel and clears both maps. Every render reads fresh store data, and
 * action callbacks look the artwork up again by id before acting, then refresh the panel only on
 * success.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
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
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Vystorm panels for the paint feature. The chest menus are registered as the
 * fallback of each panel; this class renders over the same PaintFeature and
 * ArtworkStore behavior.
 */
final class PaintPanels {
    /**
     * Panel ids used both for registration and for navigation: the collection footer navigates to
     * REVIEW, and the tools and review footers navigate back to MINE.
     */
    static final String MINE = "artworks";
    static final String TOOLS = "paint";
    static final String REVIEW = "artwork-review";

    private final GalleryPlugin plugin;
    private final API core;
    private final PaintFeature paint;
    private final Panels panels;
    /**
     * Player UUID to the full id string of the artwork last picked in the collection list. Render
     * matches it against id.toString(), so a stale or deleted id simply falls back to the first
     * artwork.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Same as selected, but for the review queue. Entries are removed by forget, cleared by close,
     * and dropped when the moderator deletes the picked artwork.
     */
    private final Map<UUID, String> reviewed = new HashMap<>();

    private PaintPanels(GalleryPlugin plugin, API core, PaintFeature paint) {
        this.plugin = plugin;
        this.core = core;
        this.paint = paint;
        // Panels are scoped to plugin.owner, so close() can release all three with a single
        // release call on the same owner.
        this.panels = core.gui().panels().of(plugin.owner);
    }

    /**
     * Builds and registers in one step, so any instance handed out already has its three panels
     * registered.
     */
    static PaintPanels register(GalleryPlugin plugin, API core, PaintFeature paint) {
        PaintPanels integration = new PaintPanels(plugin, core, paint);
        integration.register();
        return integration;
    }

    /**
     * Each spec pairs an access predicate with a render method and a fallback that opens the
     * matching chest menu. Only MINE gets a menu entry, in the community category, with a filled
     * map icon.
     */
    private void register() {
        panels.register(MINE, PanelSpec.builder(paint.lang().ref("paint.menu-mine"))
                .access(this::allowed)
                .render(this::mine)
                .menu(MenuCategory.COMMUNITY, Material.FILLED_MAP,
                        paint.lang().ref("paint.menu-description"))
                .fallback(player -> paint.menus.mine(player, 0))
                .build());
        panels.register(TOOLS, PanelSpec.builder(paint.lang().ref("paint.menu-tools"))
                .access(this::allowed)
                .render(this::tools)
                .fallback(player -> paint.menus.tools(player, -1, false))
                .build());
        // Review access needs only the feature switched on and moderator status. It does not apply
        // allowed()'s plugin-enabled, online and permission checks.
        panels.register(REVIEW, PanelSpec.builder(paint.lang().ref("paint.menu-review"))
                .access(player -> paint.on() && paint.moderator(player))
                .render(this::review)
                .fallback(player -> paint.menus.review(player, 0))
                .build());
    }

    /** Enabled + turned on + online + permission; anything else falls back to the chests. */
    private boolean allowed(Player player) {
        // Checked on every access, so disabling the plugin or the feature, or removing the
        // permission, makes later opens take the chest fallback.
        return plugin.owner.isEnabled() && paint.on() && player.isOnline()
                && player.hasPermission("vystormgallery.paint");
    }

    /**
     * The three openers share open(); a false return means the caller should show the chest menu
     * itself.
     */
    boolean openMine(Player player) {
        return open(player, MINE);
    }

    boolean openTools(Player player) {
        return open(player, TOOLS);
    }

    boolean openReview(Player player) {
        return open(player, REVIEW);
    }

    private boolean open(Player player, String id) {
        try {
            // A NONE result and any RuntimeException from the panel layer both yield false. The
            // exception is only logged at fine level, so a missing panel system silently degrades
            // to chests.
            return panels.open(player, id) != PanelOpenResult.NONE;
        } catch (RuntimeException e) {
            plugin.owner.getLogger().fine("Panel unavailable; opening chest: " + e);
            return false;
        }
    }

    /**
     * Clears both per-player picks; removing a key that isn't present does nothing, so this is
     * fine to call for players who never opened a panel.
     */
    void forget(UUID player) {
        selected.remove(player);
        reviewed.remove(player);
    }

    void close() {
        // Release runs first and a failure is only logged, so both maps are still cleared even
        // when release throws.
        try {
            core.gui().panels().release(plugin.owner);
        } catch (RuntimeException e) {
            plugin.owner.getLogger().fine("Panel cleanup: " + e);
        }
        selected.clear();
        reviewed.clear();
    }

    /** Translated outcome; only SAVED counts as success. */
    private Result result(Player player, ArtworkStore.Result outcome) {
        // REVIEW_HOLD is turned into an error carrying the reports label, instead of going through
        // the derived message key below.
        if (outcome == ArtworkStore.Result.REVIEW_HOLD) {
            return Result.error(paint.lang().plain(player, "paint.label-reports"));
        }
        // The key comes from the enum name, lower-cased with underscores as hyphens; for example
        // SAVED gives "paint.result-saved". Every message is given the store's per-player cap as
        // max and the store total as total, whether or not its text uses them.
        String message = paint.lang().plain(player,
                "paint.result-" + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'),
                "max", paint.store.perPlayer(), "total", paint.store.total());
        // Every outcome except SAVED, including ones that are not failures in the store's own
        // terms, is reported to the panel as an error.
        return outcome == ArtworkStore.Result.SAVED ? Result.ok(message) : Result.error(message);
    }

    /** Refreshes the panel when the action succeeded. */
    private static Result refreshed(PanelAction action, Result result) {
        // A failed result leaves the panel unrefreshed, so the error is shown against the state
        // the player acted on.
        if (result.success()) {
            action.refresh();
        }
        return result;
    }

    /**
     * Precedence is hidden, then locked, then pending, then visible. A piece that is both hidden
     * and locked shows as hidden. Pending applies only while approval is enabled and the piece is
     * not approved.
     */
    private String state(PanelContext ctx, Artwork artwork) {
        return ctx.text(artwork.hidden ? "paint.state-hidden"
                : artwork.locked ? "paint.state-locked"
                : paint.approval() && !artwork.approved ? "paint.state-pending"
                : "paint.state-visible");
    }

    /** Your collection: two-pane picker + per-piece settings and actions. */
    Panel mine(PanelContext ctx) {
        // Builds a two-pane page: the player's artworks on the left and the picked artwork's
        // details and actions on the right. The footer holds new, brush, tools and, for
        // moderators, review.
        Player player = ctx.player();
        List<Artwork> own = paint.store.byArtist(player.getUniqueId());
        String chosenId = selected.get(player.getUniqueId());
        // Resolves the pick: the stored id if it is still among the player's artworks, else the
        // first artwork, else null when the player owns none. After a delete clears the stored id,
        // this lands on the new first item.
        Artwork chosen = own.stream().filter(art -> art.id.toString().equals(chosenId)).findFirst()
                .orElse(own.isEmpty() ? null : own.getFirst());
        // Affects only the title, where the cap is shown as "∞" instead of the store's per-player
        // number.
        boolean unlimited = player.hasPermission("vystormgallery.paint.unlimited");

        // List items are keyed by shortId, and onSelect receives that key; the selected marker
        // uses the same key.
        Ui.ListView list = (Ui.ListView) Ui.list("artworks")
                .items(own, art -> Ui.listItem(art.shortId(), art.name)
                        .icon(Ui.item(Material.FILLED_MAP)).subtitle(state(ctx, art))
                        .right(ctx.text(art.copyAllowed ? "paint.copies-short-on"
                                : "paint.copies-short-off")))
                .empty(ctx.text("paint.menu-none-lore"))
                .selected(chosen == null ? null : chosen.shortId())
                .onSelect((action, key) -> {
                    // Looks the key up in the list captured at render time, so a key that was not
                    // rendered to this player is refused with "denied".
                    Artwork pick = own.stream().filter(art -> art.shortId().equals(key))
                            .findFirst().orElse(null);
                    if (pick == null) {
                        return Result.error(ctx.text("denied"));
                    }
                    // Stores the full id rather than the shortId, then refreshes so the next
                    // render resolves this pick.
                    selected.put(action.player().getUniqueId(), pick.id.toString());
                    action.refresh();
                    return Result.ok();
                })
                .grow(2);

        // The detail column stays empty when the player has no artworks, because everything below
        // needs a chosen piece.
        Ui.Box detail = (Ui.Box) Ui.col().gap(6).grow(3);
        if (chosen != null) {
            // Only the id is captured for the actions. Rename, copies, copy and delete fetch
            // paint.store.get(id) at click time, so they act on the stored artwork as it is when
            // clicked, not on the render snapshot.
            UUID id = chosen.id;
            detail.children(
                    Ui.heading(chosen.name),
                    ((Ui.Kv) Ui.kv().id("artwork-stats"))
                            .row(ctx.text("paint.label-state"), state(ctx, chosen))
                            .row(ctx.text("paint.label-size"), chosen.size())
                            .row(ctx.text("paint.label-id"), chosen.shortId()),
                    Ui.section(ctx.text("paint.label-settings")).list().children(
                            Ui.input("name", ctx.text("paint.label-name"))
                                    .value(chosen.name).maxLength(ArtworkStore.NAME_LENGTH)
                                    .onChange((action, value) -> refreshed(action,
                                            result(action.player(), paint.rename(
                                                    action.player(), paint.store.get(id),
                                                    (String) value)))),
                            Ui.toggle("copies", ctx.text("paint.label-copies"))
                                    .value(chosen.copyAllowed)
                                    .description(ctx.text("paint.menu-copies-lore"))
                                    .onChange((action, value) -> refreshed(action,
                                            result(action.player(), paint.copies(
                                                    action.player(), paint.store.get(id),
                                                    (Boolean) value))))),
                    Ui.row().wrap().gap(4).children(
                            ((Ui.Button) Ui.button("copy").label(ctx.text("paint.button-copy"))
                                    .icon(Ui.item(Material.MAP))
                                    .tooltip(ctx.text("paint.menu-copy-lore")))
                                    .onClick(action -> {
                                        // The panel closes first, and the copy then runs for the
                                        // holder the action hands back.
                                        action.closeAndThen(holder -> paint.copy(holder,
                                                paint.store.get(id)));
                                        return Result.ok();
                                    }),
                            Ui.button("delete").label(ctx.text("paint.button-delete"))
                                    .icon(Ui.item(Material.BARRIER)).danger()
                                    .confirm(ctx.text("paint.menu-delete"),
                                            ctx.text("paint.delete-confirm", "name", chosen.name))
                                    .onClick(action -> {
                                        // The pick is cleared before deleting, whether or not the
                                        // delete succeeds, so the next render falls back to the
                                        // first remaining artwork.
                                        selected.remove(action.player().getUniqueId());
                                        return refreshed(action, result(action.player(),
                                                paint.deleteOwn(action.player(),
                                                        paint.store.get(id))));
                                    })));
            // Submit is offered only while approval is on and the piece is neither approved nor
            // already submitted. This is the counterpart of the approve button in the review
            // panel, which needs submitted.
            if (paint.approval() && !chosen.approved && !chosen.submitted) {
                detail.child(Ui.button("submit").label(ctx.text("paint.submit"))
                        .onClick(action -> refreshed(action, result(action.player(),
                                paint.submit(action.player(), chosen)))));
            }
            // The screen editor is only offered to clients that draw screen maps.
            if (paint.screen != null && paint.screenEditor()
                    && PaintScreen.clientDrawsScreenMaps(player)) {
                // Closes the panel, then tries to open the screen editor on the stored artwork. If
                // openScreen returns false, the holder gets the unavailable message in chat
                // instead.
                detail.child(((Ui.Button) Ui.button("screen").label(ctx.text("paint.button-screen"))
                        .icon(Ui.item(Material.ENDER_EYE))
                        .tooltip(ctx.text("paint.menu-screen-lore")))
                        .onClick(action -> {
                            action.closeAndThen(holder -> {
                                if (!paint.openScreen(holder, paint.store.get(id))) {
                                    paint.lang().send(holder, "paint.screen-unavailable");
                                }
                            });
                            return Result.ok();
                        }));
            } else {
                // This branch covers a missing screen, a disabled screen editor, and a client that
                // does not draw screen maps alike.
                detail.child(Ui.text(ctx.text("paint.screen-unavailable")));
            }
        }

        // The title shows how many artworks the player owns and the cap; for example 3 pieces with
        // a cap of 5 gives count 3 and max "5".
        Panel page = Panel.page(ctx.text("paint.menu-mine-title",
                        "count", own.size(), "max", unlimited ? "∞" : Integer.toString(paint.store.perPlayer())))
                .subtitle(ctx.text("paint.panel-mine-hint"))
                .icon(Ui.item(Material.FILLED_MAP))
                .size(Panel.Size.LARGE)
                .child(Ui.row().gap(8).children(list, detail))
                .footer(Ui.button("new").label(ctx.text("paint.button-new"))
                        .icon(Ui.item(Material.MAP)).primary()
                        .onClick(action -> {
                            // Closes the panel before creation starts, so the create flow runs
                            // without the panel on screen.
                            action.closeAndThen(holder -> paint.create(holder, null));
                            return Result.ok();
                        }))
                .footer(Ui.button("brush").label(ctx.text("paint.button-brush"))
                        .icon(Ui.item(Material.FEATHER))
                        .onClick(action -> {
                            action.closeAndThen(paint::giveBrush);
                            return Result.ok();
                        }))
                .footer(Ui.button("tools").label(ctx.text("paint.button-tools"))
                        .icon(Ui.item(Material.BRUSH))
                        .onClick(action -> {
                            // chosen is the render-time pick and is null when the player owns
                            // nothing, so openTools can receive null.
                            action.closeAndThen(holder -> paint.menus.openTools(holder, chosen));
                            return Result.ok();
                        }));
        // Only moderators get the review footer. It navigates inside the panel system with an
        // empty argument instead of closing.
        if (paint.moderator(player)) {
            page.footer(Ui.button("review").label(ctx.text("paint.button-review"))
                    .icon(Ui.item(Material.SPYGLASS))
                    .navigate(REVIEW, ""));
        }
        return page;
    }

    /** Tools: current colour header, palette swatches, tool + brush state. */
    Panel tools(PanelContext ctx) {
        // Builds the tools page: brush settings, action buttons, palette tabs, the recent colours
        // row, and a header showing the current colour.
        Player player = ctx.player();
        // The target is read once at render, and undo, redo and clear act on it. When it is null,
        // the clear confirmation shows a dash in place of a name.
        Artwork target = paint.menus.toolsTarget(player);
        PaintBrush brush = paint.painter(player).brush;
        PaintPalette palette = paint.store.palette();

        // Option values are the PaintTool enum names, and the initial value is the current tool's
        // name, so it matches one option.
        Ui.Select tool = Ui.select("tool", ctx.text("paint.label-tool"))
                .value(brush.tool().name());
        for (PaintTool instrument : PaintTool.values()) {
            tool.option(instrument.name(), ctx.text(instrument.key()));
        }
        tool.onChange((action, value) -> {
            // An unrecognised value falls back to BRUSH_SMALL instead of failing the change.
            paint.tool(action.player(), PaintTool.parse((String) value, PaintTool.BRUSH_SMALL));
            action.refresh();
            return Result.ok();
        });

        Ui.Section settings = Ui.section(ctx.text("paint.label-brush")).list().children(
                tool,
                Ui.toggle("mirror", ctx.text("paint.label-mirror"))
                        .value(brush.mirror())
                        .description(ctx.text("paint.menu-mirror-lore"))
                        .onChange((action, value) -> {
                            paint.mirror(action.player(), (Boolean) value);
                            action.refresh();
                            return Result.ok();
                        }));

        Ui.Box actions = Ui.row().wrap().gap(4).children(
                Ui.button("undo").label(ctx.text("paint.menu-undo"))
                        .icon(Ui.item(Material.RECOVERY_COMPASS))
                        .onClick(action -> {
                            // Undo and redo share one method; true means undo, false redo. Neither
                            // refreshes the panel.
                            paint.undo(action.player(), target, true);
                            return Result.ok();
                        }),
                Ui.button("redo").label(ctx.text("paint.menu-redo"))
                        .icon(Ui.item(Material.COMPASS))
                        .onClick(action -> {
                            paint.undo(action.player(), target, false);
                            return Result.ok();
                        }),
                ((Ui.Button) Ui.button("pick").label(ctx.text("paint.button-pick"))
                        .icon(Ui.item(Material.SPYGLASS))
                        .tooltip(ctx.text("paint.tool.picker-desc")))
                        .onClick(action -> {
                            // Switches to the picker, then closes the panel with no follow-up so
                            // the player can pick from the canvas.
                            paint.tool(action.player(), PaintTool.PICKER);
                            action.closeAndThen(holder -> {}); // just close the panel
                            return Result.ok();
                        }),
                Ui.button("clear").label(ctx.text("paint.menu-clear"))
                        .icon(Ui.item(Material.BUCKET)).danger()
                        .confirm(ctx.text("paint.menu-clear"),
                                ctx.text("paint.clear-confirm") + " · "
                                        + (target == null ? "—" : target.name))
                        .onClick(action -> {
                            // Runs only after the confirm dialog, which names the target captured
                            // at render.
                            paint.clear(action.player(), target);
                            return Result.ok();
                        }));

        // One tab per palette group, opening on the group of the current colour;
        // the current colour's swatch carries a ✔ glyph.
        Ui.Tabs colours = Ui.tabs("colours").select(palette.groupOf(brush.colour())
                .name().toLowerCase(Locale.ROOT));
        // Each tab's id is the lower-cased group name, the same form passed to select() above, and
        // its label key is "paint.group." plus that name. Swatches sit eight per grid row.
        for (PaintPalette.Group group : PaintPalette.Group.values()) {
            Ui.Grid grid = Ui.grid(8).gap(2);
            for (Byte value : palette.group(group)) {
                // Unboxing to byte makes the == with brush.colour() compare values rather than
                // Byte object references.
                byte colour = value;
                // The "c" prefix keeps palette swatch ids apart from recent-row ids ("r"), since
                // one colour can appear in both places.
                grid.child(swatch(ctx, palette, colour, colour == brush.colour(), "c"));
            }
            colours.tab(group.name().toLowerCase(Locale.ROOT),
                    ctx.text("paint.group." + group.name().toLowerCase(Locale.ROOT)),
                    grid);
        }
        Ui.Box recent = Ui.row().gap(2);
        // Recent colours render in the order brush.recent() returns them, and the current colour
        // is checked here too.
        for (Byte value : brush.recent()) {
            byte colour = value;
            recent.child(swatch(ctx, palette, colour, colour == brush.colour(), "r"));
        }

        // Header: swatch of the current colour followed by its hex code.
        Component current = Component.text("██ ",
                        TextColor.color(palette.rgb(brush.colour())))
                .append(Component.text(palette.hex(brush.colour())));

        // When the recent list is empty, a text line replaces the row. The ghost footer navigates
        // back to the collection.
        return Panel.page(ctx.text("paint.menu-tools"))
                .subtitle(current)
                .icon(Ui.item(Material.BRUSH))
                .size(Panel.Size.LARGE)
                .children(
                        settings,
                        actions,
                        Ui.heading(ctx.text("paint.label-colours")).level(3),
                        colours,
                        Ui.heading(ctx.text("paint.label-recent")).level(3),
                        brush.recent().isEmpty()
                                ? Ui.text(ctx.text("paint.recent-empty")) : recent)
                .footer(Ui.button("mine").label(ctx.text("paint.menu-mine"))
                        .icon(Ui.item(Material.FILLED_MAP)).ghost()
                        .navigate(MINE, ""));
    }

    /**
     * Builds one clickable colour swatch; current adds the check glyph, and the tooltip is the
     * colour's hex code.
     */
    private Ui.Button swatch(PanelContext ctx, PaintPalette palette, byte colour,
                             boolean current, String prefix) {
        int rgb = palette.rgb(colour);
        // colour & 0xFF turns the signed byte into 0–255 for the id; for example byte -1 gives
        // "c-255" rather than "c--1".
        return ((Ui.Button) Ui.button(prefix + "-" + (colour & 0xFF))
                .label(Component.text(current ? "✔█" : "██",
                        TextColor.color(rgb)))
                .tooltip(palette.hex(colour)))
                .onClick(action -> {
                    // Sets the brush colour, then refreshes so the header, the tab checkmark and
                    // the recent row all re-render.
                    paint.colour(action.player(), colour);
                    action.refresh();
                    return Result.ok();
                });
    }

    /** Moderation: queue view with a thumbnail preview and the moderation actions. */
    Panel review(PanelContext ctx) {
        // Builds the moderation page: the queue list on the left and, for the picked entry, its
        // stats, thumbnail, reports and moderation buttons on the right.
        Player player = ctx.player();
        List<Artwork> list = paint.store.review();
        String chosenId = reviewed.get(player.getUniqueId());
        // Same fallback as the collection: the stored pick if it is still queued, else the first
        // entry, else null for an empty queue.
        Artwork chosen = list.stream().filter(art -> art.id.toString().equals(chosenId)).findFirst()
                .orElse(list.isEmpty() ? null : list.getFirst());

        Ui.ListView view = (Ui.ListView) Ui.list("review")
                .items(list, art -> Ui.listItem(art.shortId(), art.name)
                        .icon(Ui.item(art.reports.isEmpty() ? Material.FILLED_MAP : Material.RED_BANNER))
                        .subtitle(ctx.text("paint.review-row", "artist", art.artistName,
                                "count", art.reports.size()))
                        .right(state(ctx, art)))
                .empty(ctx.text("paint.menu-review-empty"))
                .selected(chosen == null ? null : chosen.shortId())
                .onSelect((action, key) -> {
                    // Unlike the collection list, this calls review() again, so an entry that left
                    // the queue since the render is refused with "denied".
                    Artwork pick = paint.store.review().stream()
                            .filter(art -> art.shortId().equals(key)).findFirst().orElse(null);
                    if (pick == null) {
                        return Result.error(ctx.text("denied"));
                    }
                    reviewed.put(action.player().getUniqueId(), pick.id.toString());
                    action.refresh();
                    return Result.ok();
                })
                .grow(2);

        Ui.Box detail = (Ui.Box) Ui.col().gap(6).grow(3);
        if (chosen != null) {
            // Preview and the moderation actions re-fetch by this id at click time. Ban and unban
            // use the artist captured at render.
            UUID id = chosen.id;
            Ui.Kv stats = ((Ui.Kv) Ui.kv().id("review-stats"))
                    .row(ctx.text("paint.label-artist"), chosen.artistName)
                    .row(ctx.text("paint.label-state"), state(ctx, chosen))
                    .row(ctx.text("paint.label-reports"), Integer.toString(chosen.reports.size()))
                    .row(ctx.text("paint.label-id"), chosen.shortId());
            detail.children(Ui.heading(chosen.name), stats);
            // Coarse preview: one glyph per 8x16 block of the 128x128 canvas,
            // giving 8 lines of 16 glyphs.
            PaintCanvas picture = paint.store.reviewPixels(chosen);
            // A null canvas just means no thumbnail; the stats, reports and buttons still render.
            if (picture != null) {
                List<Component> thumbnail = new ArrayList<>();
                // Each glyph samples the top-left pixel of its block; for example row 2, column 3
                // reads picture.get(24, 32).
                for (int y = 0; y < PaintCanvas.SIZE; y += 16) {
                    TextComponent.Builder row = Component.text();
                    for (int x = 0; x < PaintCanvas.SIZE; x += 8) {
                        row.append(Component.text("▀", TextColor.color(paint.store.palette().rgb(picture.get(x, y)))));
                    }
                    thumbnail.add(row.build());
                }
                // maxLines equals the row count, so all eight rows are shown.
                detail.child(Ui.lines(thumbnail.toArray()).maxLines(thumbnail.size()));
            }
            List<Object> lines = new ArrayList<>();
            // One line per report, in the order the reports map returns them; an empty reason is
            // shown as "-".
            for (Artwork.Report report : chosen.reports.values()) {
                lines.add(ctx.text("paint.menu-report-line", "reporter", report.reporterName(),
                        "reason", report.reason().isEmpty() ? "-" : report.reason()));
            }
            if (!lines.isEmpty()) {
                // The report list is capped at six visible lines.
                detail.child(Ui.lines(lines.toArray()).maxLines(6));
            }
            // A non-null ban record marks the artist as banned and decides whether ban or unban is
            // offered below.
            boolean banned = paint.store.ban(chosen.artist) != null;
            // The hide and lock labels and the moderation sent are chosen from the render-time
            // flags, so a click toggles relative to what the moderator saw.
            Ui.Box buttons = (Ui.Box) Ui.row().wrap().gap(4).children(
                    ((Ui.Button) Ui.button("preview").label(ctx.text("paint.button-preview"))
                            .icon(Ui.item(Material.SPYGLASS))
                            .tooltip(ctx.text("paint.menu-preview-lore")))
                            .onClick(action -> {
                                // Closes the panel, then previews the stored artwork for the
                                // holder.
                                action.closeAndThen(holder -> paint.preview(holder,
                                        paint.store.get(id)));
                                return Result.ok();
                            }),
                    Ui.button("hide").label(ctx.text(chosen.hidden ? "paint.menu-show" : "paint.menu-hide"))
                            .icon(Ui.item(chosen.hidden ? Material.ENDER_EYE : Material.ENDER_PEARL))
                            .onClick(action -> refreshed(action, result(action.player(),
                                    paint.moderate(action.player(), paint.store.get(id),
                                            chosen.hidden ? PaintFeature.Moderation.SHOW
                                                    : PaintFeature.Moderation.HIDE)))),
                    ((Ui.Button) Ui.button("lock").label(ctx.text(chosen.locked ? "paint.menu-unlock"
                                    : "paint.menu-lock"))
                            .icon(Ui.item(chosen.locked ? Material.TRIPWIRE_HOOK : Material.IRON_BARS))
                            .tooltip(ctx.text("paint.menu-lock-lore")))
                            .onClick(action -> refreshed(action, result(action.player(),
                                    paint.moderate(action.player(), paint.store.get(id),
                                            chosen.locked ? PaintFeature.Moderation.UNLOCK
                                                    : PaintFeature.Moderation.LOCK)))));
            // Approve appears only for submitted, unapproved pieces while approval is enabled.
            if (paint.approval() && !chosen.approved && chosen.submitted) {
                buttons.child(Ui.button("approve").label(ctx.text("paint.menu-approve"))
                        .icon(Ui.item(Material.LIME_DYE)).primary()
                        .onClick(action -> refreshed(action, result(action.player(),
                                paint.moderate(action.player(), paint.store.get(id),
                                        PaintFeature.Moderation.APPROVE)))));
            }
            // Snapshot the exact set shown here: a report that arrives while
            // this panel sits open must not be dismissed unseen.
            List<Artwork.Report> displayedReports = List.copyOf(chosen.reports.values());
            // Without reports there is nothing to dismiss, so the button is omitted.
            if (!displayedReports.isEmpty()) {
                buttons.child(((Ui.Button) Ui.button("dismiss")
                        .label(ctx.text("paint.menu-dismiss"))
                        .icon(Ui.item(Material.MILK_BUCKET))
                        .tooltip(ctx.text("paint.menu-dismiss-lore")))
                        .confirm(ctx.text("paint.menu-dismiss"),
                                ctx.text("paint.menu-reports", "count", chosen.reports.size()))
                        .onClick(action -> {
                            // The comparison is an ordered list equality against the current
                            // reports. Any new, removed or reordered report rejects the dismissal,
                            // refreshes, and reports the new count.
                            if (!displayedReports.equals(List.copyOf(chosen.reports.values()))) {
                                action.refresh();
                                return Result.error(ctx.text("paint.menu-reports",
                                        "count", chosen.reports.size()));
                            }
                            return refreshed(action, result(action.player(),
                                    paint.moderate(action.player(), paint.store.get(id),
                                            PaintFeature.Moderation.DISMISS)));
                        }));
            }
            // Unban runs directly and refreshes. Ban closes the panel to ask for a reason first.
            buttons.child(banned
                    ? Ui.button("unban").label(ctx.text("paint.button-unban"))
                            .icon(Ui.item(Material.LEVER))
                            .onClick(action -> refreshed(action, result(action.player(),
                                    paint.unban(action.player(), chosen.artist, chosen.artistName))))
                    : ((Ui.Button) Ui.button("ban").label(ctx.text("paint.button-ban"))
                            .icon(Ui.item(Material.REDSTONE_TORCH)).danger()
                            .tooltip(ctx.text("paint.menu-ban-lore")))
                            .onClick(action -> {
                                // The ban is issued only after the prompt returns a reason, and
                                // its outcome goes through paint.result for the holder, not
                                // through this panel.
                                action.closeAndThen(holder -> paint.menus.prompt(holder,
                                        "paint.ban-prompt", "", reason -> paint.result(holder,
                                                paint.ban(holder, chosen.artist, chosen.artistName, reason))));
                                return Result.ok();
                            }));
            buttons.child(Ui.button("delete").label(ctx.text("paint.button-delete"))
                    .icon(Ui.item(Material.BARRIER)).danger()
                    .confirm(ctx.text("paint.menu-delete"),
                            ctx.text("paint.delete-staff-confirm", "name", chosen.name,
                                    "artist", chosen.artistName))
                    .onClick(action -> {
                        // The queue pick is cleared first, so the next render falls back to the
                        // first remaining entry.
                        reviewed.remove(action.player().getUniqueId());
                        return refreshed(action, result(action.player(),
                                paint.moderate(action.player(), paint.store.get(id),
                                        PaintFeature.Moderation.DELETE)));
                    }));
            detail.child(buttons);
        }

        // The title count is the queue size at render time.
        Panel page = Panel.page(ctx.text("paint.menu-review-title", "count", list.size()))
                .subtitle(ctx.text("paint.panel-review-hint"))
                .icon(Ui.item(Material.SPYGLASS))
                .size(Panel.Size.LARGE)
                .child(Ui.row().gap(8).children(view, detail))
                .footer(Ui.button("reports").label(ctx.text("paint.label-reports"))
                        .onClick(action -> {
                            // The reports footer opens the chest queue with false, and the pending
                            // footer with true.
                            action.closeAndThen(holder -> paint.menus.queue(holder, false));
                            return Result.ok();
                        }))
                .footer(((Ui.Button) Ui.button("pending").label(ctx.text("paint.state-pending"))
                        .disabled(!paint.approval()))
                        .onClick(action -> {
                            action.closeAndThen(holder -> paint.menus.queue(holder, true));
                            return Result.ok();
                        }))
                .footer(Ui.button("mine").label(ctx.text("paint.menu-mine"))
                        .icon(Ui.item(Material.FILLED_MAP)).ghost()
                        .navigate(MINE, ""));
        // The page has no access gate of its own; access is enforced by the predicate registered
        // for REVIEW.
        return page;
    }
}
