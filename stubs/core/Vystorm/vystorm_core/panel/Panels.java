/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.Panels): one owner's registered panels. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface Panels {
    void register(String id, PanelSpec spec);

    PanelOpenResult open(Player player, String id);
}
