/* Stand-in for Vystorm Core's PlaceholderNamespace (Vystorm.vystorm_core._advancedMethods.placeholderHandler). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.entity.Player;

public interface PlaceholderNamespace {
    void player(String key, String description, Function<Player, Object> resolver);

    void value(String key, String description, Function<Player, Object> resolver);

    void global(String key, String description, Supplier<Object> resolver);

    void ranking(String id, RankingInfo info, RankingSource source);

    void removeRanking(String id);
}
