/* Stand-in for Vystorm Core's area flags: no areas unless a test defines a refusing rule. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AreaService implements AreaFlags {
    private final Set<String> denied = new HashSet<>();
    private final Map<String, AreaFlag.Kind> registered = new LinkedHashMap<>();

    public AreaService flags() {
        return this;
    }

    @Override
    public AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef) {
        registered.put(id, kind);
        return new Flag(id, denied);
    }

    /** Test-facing: the registered flag ids with their kinds. */
    public Map<String, AreaFlag.Kind> registered() {
        return Map.copyOf(registered);
    }

    /** Test-facing: an area rule everywhere that refuses this flag. */
    public void deny(String flagId) {
        denied.add(flagId);
    }

    /** Test-facing: removes every area rule. */
    public void allowAll() {
        denied.clear();
    }

    private record Flag(String id, Set<String> denied) implements AreaFlag {
        @Override
        public boolean allowed(Location at) {
            return !denied.contains(id);
        }

        @Override
        public boolean allowed(Player player, Location at) {
            return allowed(at);
        }

        @Override
        public boolean allowedOrTell(Player player, Location at) {
            if (allowed(at)) return true;
            player.sendMessage("You cannot do that here.");
            return false;
        }
    }
}
