/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.Screens): opens and closes a player's screen. */
package Vystorm.vystorm_core.screen;

import java.util.Optional;

import org.bukkit.entity.Player;

public interface Screens {
    /** When the screen cannot be shown, the spec's fallback has run and opened() is false. */
    ScreenOpenResult open(Player player, ScreenSpec spec);

    void close(Player player);

    Optional<ScreenSession> session(Player player);
}
