/* Stand-in for Vystorm Core (Vystorm.vystorm_core.screen.ScreenSession): a player's open screen. */
package Vystorm.vystorm_core.screen;

import net.kyori.adventure.text.Component;

public interface ScreenSession {
    void setLayout(ScreenLayout layout);

    void close();

    boolean isOpen();

    boolean showsMap(String widgetId);

    /** Row-major map-colour bytes, pixelWidth * pixelHeight long. */
    void setMap(String widgetId, byte[] pixels);

    void setText(String widgetId, Component text);
}
