/* Stand-in for the Vystorm Core plugin itself: enables the core API and its /vmenu command. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class CorePlugin extends JavaPlugin {
    private final String version;

    public CorePlugin(String version) {
        this.version = version;
    }

    @Override
    public void onEnable() {
        CoreStandIn core = new CoreStandIn();
        CoreApi.install(core, version);
        core.command().register(this, null, CommandSpec.command("vmenu").playerOnly()
            .arg(Arg.word("id").optional().suggests((ctx, prefix) ->
                ctx.isPlayer() ? core.gui().ids(ctx.player()) : List.of()))
            .executes(ctx -> core.gui().vmenu(ctx.player(), ctx.get("id"))).build());
        core.command().register(this, null, CommandSpec.command("vcore").permission("vystorm.admin")
            .arg(Arg.greedy("line").optional()).executes(ctx -> ctx.sender().sendMessage(admin(core, ctx.get("line")))).build());
    }

    /** The admin console lines of the core's screens: switches, placeholders, rankings and area rules. */
    private String admin(CoreStandIn core, String line) {
        String[] w = line == null ? new String[0] : line.split(" ");
        org.bukkit.plugin.Plugin plugin = w.length > 1 ? getServer().getPluginManager().getPlugin(w[1]) : null;
        org.bukkit.entity.Player player = w.length > 1 ? getServer().getPlayerExact(w[1]) : null;
        switch (w.length == 0 ? "" : w[0]) {
            case "switches" -> { if (plugin != null) return String.join(", ", core.settings().features(plugin)); }
            case "set" -> { if (plugin != null && w.length == 4) { core.settings().set(plugin, w[2], Boolean.parseBoolean(w[3])); return "Set " + w[2] + " to " + w[3] + "."; } }
            case "placeholder" -> { if (player != null && w.length == 3) return w[2] + " = " + core.placeholders().resolve(player, w[2]); }
            case "ranking" -> { if (w.length == 3) return w[1] + " " + w[2] + ": " + core.placeholders().ranking(w[1], w[2], 10).stream().map(r -> r.name() + " " + r.value()).toList(); }
            case "flags" -> { return "Area flags: " + core.area().registered(); }
            case "deny" -> { if (w.length == 2) { core.area().deny(w[1]); return "Area rule everywhere: " + w[1] + " denied."; } }
            case "allow" -> { core.area().allowAll(); return "Area rules removed."; }
            default -> { }
        }
        return "Usage: /vcore switches <plugin> | set <plugin> <path> <true|false> | placeholder <player> <ns_key> | ranking <ns> <id> | flags | deny <flag> | allow";
    }

    @Override
    public void onDisable() {
        CoreApi.install(null, null);
    }
}
