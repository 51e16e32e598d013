/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.PanelAction): what a widget callback receives. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

public interface PanelAction {
    Player player();

    /** Renders the player's open panel again. */
    void refresh();

    void closeAndThen(Consumer<Player> then);
}
