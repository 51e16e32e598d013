/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.ScreenInput): what a player does on a screen. */
package Vystorm.vystorm_core.screen;

public interface ScreenInput {
    /** A click at (u, v) in panel units; widgetId is null when no widget was hit. */
    record Click(String widgetId, double u, double v, boolean right) implements ScreenInput {}

    record Closed() implements ScreenInput {}
}
