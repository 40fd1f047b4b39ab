/*
 * Returns the view model stored under a key; when the store holds nothing of the requested class,
 * it creates one through the Factory and stores it.
 */
package unnamed;

public class ViewModelProvider {

  private final Factory factory;
  private final ViewModelStore store;

  public ViewModelProvider(ViewModelStore store, Factory factory) {
    this.factory = factory;
    this.store = store;
  }

  /**
   * The key is built from the canonical name, which local and anonymous classes lack, so each
   * named class gets one shared slot.
   */
  public <T extends ViewModelBase> T get(Class<T> modelClass) {
    String canonicalName = modelClass.getCanonicalName();
    if (canonicalName == null) {
      throw new IllegalArgumentException(
          "Local and anonymous classes can not be ViewModels");
    }
    return getByKey("android.arch.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, modelClass);
  }

  public <T extends ViewModelBase> T getByKey(String key,
      Class<T> modelClass) {
    ViewModelBase viewModel = store.getViewModel(key);

    // A missing key gives null, which isInstance rejects, so that case also leads to creation; a
    // value of another class under the key is replaced, and the store calls its onCleared.
    if (modelClass.isInstance(viewModel)) {
      @SuppressWarnings("unchecked")
      T result = (T) viewModel;
      return result;
    }

    T newViewModel = factory.create(modelClass);
    store.put(key, newViewModel);
    return newViewModel;
  }

  public interface Factory {

    <T extends ViewModelBase> T create(Class<T> modelClass);
  }
}
