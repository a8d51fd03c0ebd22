/*
 * Callback interface for numbered events with arguments and for screen changes.
 */
package unnamed;

public interface Listener {
  public void onEvent(int eventCode, Object[] args);

  public void onScreenChange(ScrollMenu screen);
}
