/* Stand-in for Fabric (cannot be had from the registries here, and its service is not reached): starts no kit. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        // Each call gives a new instance, not Fabric's shared one.
        return new Fabric();
    }
}
