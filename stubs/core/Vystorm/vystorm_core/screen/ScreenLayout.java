/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.ScreenLayout): panel size and widgets, in panel units from the top left. */
package Vystorm.vystorm_core.screen;

import java.util.List;

public record ScreenLayout(double width, double height, List<ScreenWidget> widgets) {}
