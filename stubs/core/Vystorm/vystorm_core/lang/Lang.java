/* Stand-in for Vystorm Core's Lang (Vystorm.vystorm_core.lang.Lang): placeholders alternate name, value. */
package Vystorm.vystorm_core.lang;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface Lang {
    void send(CommandSender to, String key, Object... placeholders);

    String plain(CommandSender to, String key, Object... placeholders);

    Component component(CommandSender viewer, String key, Object... placeholders);

    /** A reference the core's services resolve for each viewer. */
    String ref(String key);

    void reload();

    void actionBar(Player player, String key, Object... placeholders);
}
