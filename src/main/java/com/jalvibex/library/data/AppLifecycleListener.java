/*
 * One callback that receives the saved-state bundle when the first activity is created.
 */
package com.jalvibex.library.data;

import android.os.Bundle;

public interface AppLifecycleListener {
    void onFirstActivityCreated(Bundle savedInstanceState);
}
