/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.PanelOpenResult): what opening a panel did. */
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult { OPENED, FALLBACK, NONE }
