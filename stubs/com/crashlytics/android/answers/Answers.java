// Stand-in for the crash-reporting vendor's event kit (not served by any registry here); it sends
// nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
