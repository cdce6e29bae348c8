// Stand-in for the Fabric SDK's Kit: the base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * A kit Fabric can start. The stand-in kits do nothing once started.
 */
public abstract class Kit {
}
