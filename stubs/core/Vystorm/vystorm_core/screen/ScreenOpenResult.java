/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.ScreenOpenResult): whether and how a screen opened. */
package Vystorm.vystorm_core.screen;

public record ScreenOpenResult(boolean opened, ScreenSpec.Mode mode) {}
