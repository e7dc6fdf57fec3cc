// Stand-in for the maker's integration library, which can't be had: told when contexts load and
// close.
package biz.garrinor.integration.core;

public interface ContextListener {
  void onLoadContext(Object context);

  void onCloseContexts();
}
