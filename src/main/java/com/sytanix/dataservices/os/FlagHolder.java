/*
 * Singleton holding one mutable boolean that any class it is injected into can read or set.
 */
package com.sytanix.dataservices.os;

import com.google.inject.Singleton;

@Singleton
final public class FlagHolder {
	public boolean enabled;
}
