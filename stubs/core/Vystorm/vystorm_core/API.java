/* Stand-in for Vystorm Core's API (Vystorm.vystorm_core.API): the services VystormGallery reaches. */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.standin.AdminService;
import Vystorm.vystorm_core.standin.AreaService;
import Vystorm.vystorm_core.standin.CommandService;
import Vystorm.vystorm_core.standin.DialogService;
import Vystorm.vystorm_core.standin.FileService;
import Vystorm.vystorm_core.standin.GuiService;
import Vystorm.vystorm_core.standin.LangService;
import Vystorm.vystorm_core.standin.ResourceService;
import Vystorm.vystorm_core.standin.SettingsService;
import Vystorm.vystorm_core.standin.StageService;
import Vystorm.vystorm_core.standin.TaskService;
import org.bukkit.plugin.Plugin;

public interface API {
    AdminService admin();

    LangService lang();

    FileService data();

    CompatInterface compat();

    GuiService gui();

    StageService priority();

    TaskService tasks();

    SettingsService settings();

    PlaceholderInterface placeholders();

    void registerTutorial(Plugin owner);

    CommandService command();

    DialogService dialogs();

    AreaService area();

    ResourceService ressource();
}
