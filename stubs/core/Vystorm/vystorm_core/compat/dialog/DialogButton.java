/* Stand-in for Vystorm Core's DialogButton (Vystorm.vystorm_core.compat.dialog): label and click action. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;
import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** The action gets the clicking player and the dialog's inputs (none in this project). */
public record DialogButton(Component label, BiConsumer<Player, Map<String, String>> onClick) {}
