/* Stand-in plumbing of Vystorm Core: resolves Lang refs (or plain text) for a viewer. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.lang.Lang;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Texts {
    private Texts() {}

    /** A ref from Lang.ref resolved for the viewer; any other string is the text itself. */
    public static Component component(Player viewer, String refOrText) {
        if (refOrText == null) return Component.empty();
        if (!refOrText.startsWith(PluginLang.REF)) return Component.text(refOrText);
        int colon = refOrText.indexOf(':', PluginLang.REF.length());
        String key = refOrText.substring(colon + 1);
        PluginLang lang = CoreStandIn.core().lang().of(refOrText.substring(PluginLang.REF.length(), colon));
        return lang == null ? Component.text(key) : lang.component(viewer, key);
    }

    public static String plain(Player viewer, String refOrText) {
        return plain(viewer, component(viewer, refOrText));
    }

    /** Plain text as the viewer reads it: translatable parts (e.g. motif titles) in the viewer's locale. */
    public static String plain(Player viewer, Component text) {
        return PlainTextComponentSerializer.plainText().serialize(viewer == null ? text : GlobalTranslator.render(text, viewer.locale()));
    }

    /** The Lang registered for that plugin. */
    public static Lang lang(Plugin plugin) {
        return CoreStandIn.core().lang().of(plugin);
    }
}
