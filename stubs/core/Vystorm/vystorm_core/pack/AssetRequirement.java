/* Stand-in for Vystorm Core's AssetRequirement (Vystorm.vystorm_core.pack): the pack modules a client needs. */
package Vystorm.vystorm_core.pack;

import java.util.List;

public record AssetRequirement(List<String> modules) {
    public static AssetRequirement of(String... modules) {
        return new AssetRequirement(List.of(modules));
    }
}
