// Stand-in for the Fabric SDK's Kit (a service module handed to Fabric.with).
package io.fabric.sdk.android;

public abstract class Kit {
}
