/* Stand-in for Vystorm Core's API object: every service the project reaches, each a small working one. */
package Vystorm.vystorm_core.standin;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

public record CoreStandIn(AdminService admin, LangService lang, FileService data, CompatService compat,
        GuiService gui, StageService priority, TaskService tasks, SettingsService settings,
        PlaceholderService placeholders, CommandService command, DialogService dialogs, AreaService area,
        ResourceService ressource) implements API {

    public CoreStandIn() {
        this(new AdminService(), new LangService(), new FileService(), new CompatService(), new GuiService(),
            new StageService(), new TaskService(), new SettingsService(), new PlaceholderService(),
            new CommandService(), new DialogService(), new AreaService(), new ResourceService());
    }

    /** The running core. */
    public static CoreStandIn core() {
        return (CoreStandIn) CoreApi.api().orElseThrow();
    }

    @Override
    public void registerTutorial(Plugin owner) {
        gui.add(owner, "tutorial", owner.getName() + " tutorial", Material.PAINTING, p -> true,
            p -> p.sendMessage(Component.text("Tutorial: " + owner.getName())), null);
    }
}
