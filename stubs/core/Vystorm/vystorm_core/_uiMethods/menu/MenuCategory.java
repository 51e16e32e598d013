/* Stand-in for Vystorm Core's MenuCategory (Vystorm.vystorm_core._uiMethods.menu): core menu groups. */
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

public enum MenuCategory {
    COMMUNITY;

    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }
}
