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
    }

    @Override
    public void onDisable() {
        CoreApi.install(null, null);
    }
}
