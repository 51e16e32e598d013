/* Stand-in for Vystorm Core's placeholders: namespaces of live resolvers and rankings. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderService implements PlaceholderInterface {
    private final Map<String, Namespace> namespaces = new LinkedHashMap<>();

    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        return namespaces.computeIfAbsent(namespace, n -> new Namespace(new HashMap<>(), new HashMap<>()));
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String name) {
        return Optional.ofNullable(namespaces.get(name));
    }

    /** Test-facing: the value of "ns_key" for the player, or null when there is none. */
    public String resolve(Player player, String name) {
        for (Map.Entry<String, Namespace> e : namespaces.entrySet()) {
            if (!name.startsWith(e.getKey() + "_")) continue;
            Function<Player, Object> resolver = e.getValue().values().get(name.substring(e.getKey().length() + 1));
            if (resolver != null) return String.valueOf(resolver.apply(player));
        }
        return null;
    }

    /** Test-facing: the top n rows of a ranking. */
    public List<RankingSource.Row> ranking(String namespace, String id, int n) {
        Namespace ns = namespaces.get(namespace);
        RankingSource source = ns == null ? null : ns.rankings().get(id);
        return source == null ? List.of() : source.top(n);
    }

    private record Namespace(Map<String, Function<Player, Object>> values, Map<String, RankingSource> rankings)
            implements PlaceholderNamespace {
        @Override
        public void player(String key, String description, Function<Player, Object> resolver) {
            values.put(key, resolver);
        }

        @Override
        public void value(String key, String description, Function<Player, Object> resolver) {
            values.put(key, resolver);
        }

        @Override
        public void global(String key, String description, Supplier<Object> resolver) {
            values.put(key, p -> resolver.get());
        }

        @Override
        public void ranking(String id, RankingInfo info, RankingSource source) {
            rankings.put(id, source);
        }

        @Override
        public void removeRanking(String id) {
            rankings.remove(id);
        }
    }
}
