/*
 * Publishes gallery figures as placeholders under the gallery namespace, reading every value live
 * through Source each time a placeholder resolves, so nothing here is cached. register takes the
 * namespace from the shared registry and attaches three kinds of resolver: per player, per viewer
 * and global. Each resolver checks its feature switch first and yields an empty string while that
 * feature is off. Descriptions come from the describe operator, applied once at registration to a
 * "placeholder." key.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The {@code gallery_*} placeholders, registered with the shared Vystorm placeholder system: a
 * player's album progress and counts over the exhibitions.
 *
 * <p>A feature that is switched off resolves to an empty value instead of a zero.
 */
final class GalleryPlaceholders {

    /** The prefix every placeholder of this plugin carries. */
    static final String NAMESPACE = "gallery";

    private GalleryPlaceholders() {
    }

    /** The live values the placeholders read. */
    interface Source {
        /** Whether the feature is currently switched on. */
        boolean on(Feature feature);

        /** A player's album. */
        MotifAlbum album(Player player);

        /** The live motif catalogue, in order. */
        List<Cycle.Variant> motifs();

        /** Every known exhibition. */
        Collection<ExhibitionStore.Exhibition> exhibitions();

        /** Whether the player is on a guided tour right now. */
        boolean touring(Player player);
    }

    /** Registers the namespace under the running plugin. */
    static PlaceholderNamespace register(
            PlaceholderInterface registry, Plugin owner, Source source, UnaryOperator<String> describe) {
        // The resolvers below attach to this namespace, which is also returned to the caller.
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);

        // Player: how much of the album the player has filled.
        ns.player("album_found", describe.apply("placeholder.album_found"), player -> source.on(Feature.ALBUM)
                ? source.album(player).count(source.motifs())
                : "");
        // Global, so the same for every player: the catalogue size, for example 12 motifs gives 12
        // whatever any album holds.
        ns.global("album_total", describe.apply("placeholder.album_total"), () -> source.on(Feature.ALBUM)
                ? source.motifs().size()
                : "");
        // Groups are rebuilt against the current catalogue on every resolution, so a motif added
        // later can make a group incomplete again.
        ns.player(
                "album_groups_complete",
                describe.apply("placeholder.album_groups_complete"),
                player -> source.on(Feature.ALBUM)
                        ? source.album(player).groups(source.motifs()).stream()
                                .filter(MotifAlbum.Group::complete)
                                .count()
                        : "");
        // Rewarded is counted on its own, apart from complete, so the two counts can differ.
        ns.player(
                "album_groups_rewarded",
                describe.apply("placeholder.album_groups_rewarded"),
                player -> source.on(Feature.ALBUM)
                        ? source.album(player).groups(source.motifs()).stream()
                                .filter(MotifAlbum.Group::rewarded)
                                .count()
                        : "");

        // Viewer: the exhibitions owned by whoever is looking.
        ns.value(
                "exhibitions_owned",
                describe.apply("placeholder.exhibitions_owned"),
                viewer -> source.on(Feature.EXHIBITIONS)
                        ? source.exhibitions().stream()
                                .filter(e -> e.owner().equals(viewer.getUniqueId()))
                                .count()
                        : "");
        // No published filter here or in exhibitions_owned, so drafts count too: exhibitions with
        // 3 and 5 votes give 8.
        ns.value("exhibition_votes", describe.apply("placeholder.exhibition_votes"), viewer -> source.on(Feature.EXHIBITIONS)
                ? source.exhibitions().stream()
                        .filter(e -> e.owner().equals(viewer.getUniqueId()))
                        .mapToInt(e -> e.votes().size())
                        .sum()
                : "");
        // Only published exhibitions count, unlike the per-viewer values above.
        ns.global(
                "exhibitions_published",
                describe.apply("placeholder.exhibitions_published"),
                () -> source.on(Feature.EXHIBITIONS)
                        ? source.exhibitions().stream()
                                .filter(ExhibitionStore.Exhibition::published)
                                .count()
                        : "");
        // Needs both the exhibitions and the tours switch, and resolves to a boolean rather than a
        // number.
        ns.player("touring", describe.apply("placeholder.touring"), player -> source.on(Feature.EXHIBITIONS) && source.on(
                        Feature.TOURS)
                ? source.touring(player)
                : "");
        return ns;
    }
}
