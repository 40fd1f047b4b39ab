/*
 * Runtime-retained method annotation whose one element names a Lifecycle.Event, so reflection can
 * read it while the program runs.
 */
package unnamed;

import android.arch.lifecycle.Lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LifecycleCallback {
  Lifecycle.Event event();
}
