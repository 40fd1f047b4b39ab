package unnamed;

import java.util.HashMap;

/**
 * Keeps view models in a map by key and calls onCleared on each one it drops, whether put replaces
 * it or clear removes it.
 */
public class ViewModelStore {

  private final HashMap<String, ViewModelBase> map;

  public ViewModelStore() {
    map = new HashMap<>();
  }

  final void put(String key, ViewModelBase viewModel) {
    ViewModelBase oldViewModel = map.get(key);
    // Putting the same object again under its key also calls its onCleared, even though it stays
    // stored.
    if (oldViewModel != null) {
      oldViewModel.onCleared();
    }
    map.put(key, viewModel);
  }

  final ViewModelBase getViewModel(String key) {
    return map.get(key);
  }

  /**
   * Clears internal storage and notifies ViewModels that they are no longer used.
   */
  public final void clear() {
    for (ViewModelBase vm : map.values()) {
      vm.onCleared();
    }
    map.clear();
  }
}
