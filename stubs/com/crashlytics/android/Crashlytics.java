/* Stand-in for Crashlytics (cannot be had from the registries here, and its service is not reached): reports nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
