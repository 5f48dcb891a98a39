// Stands in for Crashlytics 2 (com.crashlytics.android), which is not served: the kit that Fabric starts for crash
// reports. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
