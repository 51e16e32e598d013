/*
 * Files two leaderboards in the gallery namespace, each computed by top from a fresh exhibition
 * snapshot whenever the ranking system asks for n rows. apply either registers both boards or
 * removes them. top sums a per-exhibition measure for each owner over published exhibitions,
 * attaches names and sorts the rows.
 */
package at.pelnolin.vystormgallery;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Leaderboards over the exhibitions, filed with the platform ranking system: one by votes, one by
 * the number of paintings shown.
 */
final class GalleryRankings {

    /** The vote leaderboard. */
    static final String VOTES = "votes";

    /** The painting-count leaderboard. */
    static final String PAINTINGS = "paintings";

    private GalleryRankings() {
    }

    /** Files both boards, or withdraws them when the system is off. */
    static void apply(
            Plugin plugin,
            PlaceholderInterface registry,
            boolean on,
            Supplier<Collection<ExhibitionStore.Exhibition>> exhibitions,
            Function<UUID, String> names,
            UnaryOperator<String> ref) {
        if (!on) {
            // Only an existing namespace is touched, so switching off never creates one.
            registry.namespace(GalleryPlaceholders.NAMESPACE).ifPresent(namespace -> {
                namespace.removeRanking(VOTES);
                namespace.removeRanking(PAINTINGS);
            });
            return;
        }
        // Filed under the same namespace name the placeholders use.
        PlaceholderNamespace ns = registry.register(plugin, GalleryPlaceholders.NAMESPACE);
        // The supplier is called on every request, so each board reflects current votes.
        ns.ranking(
                VOTES,
                RankingInfo.of(ref.apply("rankings.votes.label"), ref.apply("rankings.votes.description")),
                n -> top(exhibitions.get(), GalleryRankings::votes, names, n));
        ns.ranking(
                PAINTINGS,
                RankingInfo.of(
                        ref.apply("rankings.paintings.label"), ref.apply("rankings.paintings.description")),
                n -> top(exhibitions.get(), GalleryRankings::paintings, names, n));
    }

    /** Votes cast for one exhibition. */
    private static int votes(ExhibitionStore.Exhibition exhibition) {
        return exhibition.votes().size();
    }

    private static int paintings(ExhibitionStore.Exhibition exhibition) {
        return exhibition.paintings().size();
    }

    /**
     * The best creators by the sum of one measure over their exhibitions. Unpublished exhibitions do
     * not count.
     *
     * @param names resolves a creator to a name; {@code null} leaves it blank
     */
    static List<RankingSource.Row> top(
            Collection<ExhibitionStore.Exhibition> exhibitions,
            ToIntFunction<ExhibitionStore.Exhibition> value,
            Function<UUID, String> names,
            int n) {
        if (exhibitions == null) {
            return List.of();
        }
        // Insertion order keeps owners in first-seen order, which decides rows that tie on both
        // value and name, since List.sort is stable.
        Map<UUID, Integer> sums = new LinkedHashMap<>();
        for (ExhibitionStore.Exhibition exhibition : exhibitions) {
            if (!exhibition.published()) {
                continue;
            }
            // An owner with published exhibitions of 3 and 4 votes gets 7; an unpublished one with
            // 10 votes adds nothing.
            sums.merge(exhibition.owner(), value.applyAsInt(exhibition), Integer::sum);
        }
        List<RankingSource.Row> rows = new ArrayList<>(sums.size());
        sums.forEach((owner, sum) -> {
            String name = names.apply(owner);
            rows.add(new RankingSource.Row(owner, name == null ? "" : name, sum));
        });
        // Highest value first, ties by case-insensitive name: (7,"bob"), (9,"Cy"), (7,"Anna") sort
        // to Cy, Anna, bob.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value)
                .reversed()
                .thenComparing(row -> row.name().toLowerCase(Locale.ROOT)));
        // When there are more rows than n, a copy of the first n is returned; otherwise the whole
        // list comes back.
        return rows.size() > n ? List.copyOf(rows.subList(0, n)) : rows;
    }
}
