/*
 * Base for stored view models; ViewModelStore calls onCleared, which does nothing here, when it
 * drops one.
 */
package unnamed;

abstract public class ViewModelBase {

  protected void onCleared() {
  }
}
