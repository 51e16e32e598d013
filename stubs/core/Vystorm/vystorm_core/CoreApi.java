/* Stand-in for Vystorm Core's CoreApi (Vystorm.vystorm_core.CoreApi): only what VystormGallery calls. */
package Vystorm.vystorm_core;

import java.util.Optional;

public final class CoreApi {
    private static API api;
    private static String version;

    private CoreApi() {}

    /** Stand-in plumbing: the core plugin installs its API on enable and clears it (null) on disable. */
    public static void install(API core, String coreVersion) {
        api = core;
        version = coreVersion;
    }

    public static Optional<API> api() {
        return Optional.ofNullable(api);
    }

    public static boolean has(String capability) {
        return api != null && (capability.equals("area-flags") || capability.equals("placeholder-rankings"));
    }

    public static boolean atLeast(String wanted) {
        if (api == null) return false;
        String[] have = version.split("\\."), want = wanted.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int c = Integer.compare(part(have, i), part(want, i));
            if (c != 0) return c > 0;
        }
        return true;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
