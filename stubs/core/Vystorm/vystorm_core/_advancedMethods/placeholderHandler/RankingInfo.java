/* Stand-in for Vystorm Core's RankingInfo (Vystorm.vystorm_core._advancedMethods.placeholderHandler). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String labelRef, String descriptionRef) {
    public static RankingInfo of(String labelRef, String descriptionRef) {
        return new RankingInfo(labelRef, descriptionRef);
    }
}
