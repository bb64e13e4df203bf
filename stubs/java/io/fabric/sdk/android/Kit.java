package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's {@code Kit} (not served here): the base of what {@link Fabric#with} is
 * given.
 */
public abstract class Kit {
}
