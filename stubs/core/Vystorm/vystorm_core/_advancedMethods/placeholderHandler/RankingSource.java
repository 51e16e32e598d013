/* Stand-in for Vystorm Core's RankingSource (Vystorm.vystorm_core._advancedMethods.placeholderHandler). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    /** The best n rows, asked again on every request. */
    List<Row> top(int n);

    record Row(UUID id, String name, double value) {}
}
