/* Stand-in for Vystorm Core's DialogRequest (Vystorm.vystorm_core.compat.dialog): the shape VystormGallery builds. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public record DialogRequest(Component title, List<DialogBody> body, List<?> inputs, List<DialogButton> buttons,
        Predicate<Player> stillValid, Runnable onClose, String closeLabel, int columns) {}
