/* Stand-in for Fabric's Kit (Fabric cannot be had from the registries here, and its service is not reached). */
package io.fabric.sdk.android;

public abstract class Kit {
}
