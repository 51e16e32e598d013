/* Stand-in for Vystorm Core's ServerCompat (Vystorm.vystorm_core.compat): only what VystormGallery calls. */
package Vystorm.vystorm_core.compat;

public final class ServerCompat {
    private ServerCompat() {}

    public static boolean hasClass(String name) {
        try {
            Class.forName(name, false, ServerCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
