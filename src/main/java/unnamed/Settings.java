/*
 * Lazily created shared store of string settings in a Hashtable. The first getInstance call also
 * runs Registry.applyDefaults. getInt reads a value as a number, falling back to -1.
 */
package unnamed;

import java.util.Hashtable;

public final class Settings {
  private static Settings instance;

  private Hashtable values = new Hashtable();

  /**
   * The field is set before applyDefaults, so a getInstance call made inside it on the same thread
   * re-enters the lock and returns this instance.
   */
  public static synchronized Settings getInstance() {
    if (instance == null) {
      instance = new Settings();
      Registry.applyDefaults();
    }

    return instance;
  }

  public String get(String key) {
    return (String) values.get(key);
  }

  public void put(String key, String value) {
    values.put(key, value);
  }

  /**
   * A missing key makes parseInt receive null, which throws NumberFormatException, so it returns
   * -1, as unparsable text does.
   */
  public int getInt(String key) {
    try {
      return Integer.parseInt(get(key));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public void putIfAbsent(String key, String value) {
    if (get(key) == null) {
      put(key, value);
    }
  }
}
