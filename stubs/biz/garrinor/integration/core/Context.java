// Stand-in for the maker's integration library, which can't be had: the listeners of the
// application's contexts, told when the application closes them.
package biz.garrinor.integration.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Context {

  private static final List<ContextListener> LISTENERS = new CopyOnWriteArrayList<>();

  private Context() {
  }

  public static void addListener(ContextListener listener) {
    LISTENERS.add(listener);
  }

  /**
   * Closes the contexts: every listener's onCloseContexts is called, in the order they were added.
   */
  public static void closeContexts() {
    for (ContextListener listener : LISTENERS) {
      listener.onCloseContexts();
    }
  }
}
