/*
 * Writes defaults for six settings keys through putIfAbsent, leaving any key that already has a
 * value unchanged, so values already present survive every call.
 */
package unnamed;

public final class Registry {
    public static void applyDefaults() {
        Settings settings = Settings.getInstance();
        settings.putIfAbsent("rtry", Integer.toString(90));
        settings.putIfAbsent("ltim", Integer.toString(35));
        settings.putIfAbsent("stim", Integer.toString(15));
        settings.putIfAbsent("dlay", Integer.toString(5));
        settings.putIfAbsent("count", Integer.toString(3));
        settings.putIfAbsent("stat", Integer.toString(2));
    }
}
