/* Stand-in for Vystorm Core's resource-pack service: records modules; every player has the pack. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.pack.AssetRequirement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ResourceService {
    private final Map<String, Map<String, byte[]>> modules = new LinkedHashMap<>();

    public ResourceService packs() {
        return this;
    }

    public void register(Plugin owner, String module, List<String> namespaces, Map<String, byte[]> files, int priority) {
        modules.put(module, Map.copyOf(files));
    }

    /** Test-facing: the registered module names. */
    public Set<String> modules() {
        return modules.keySet();
    }

    public boolean hasRequiredAssets(Player player, AssetRequirement requirement) {
        return true;
    }
}
