/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.PanelContext): what a panel render receives. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

public interface PanelContext {
    Player player();

    /** The owner plugin's lang key, resolved for the viewer. */
    String text(String key, Object... placeholders);
}
