/*
 * Immutable event pairing a permission name with an int grant result; both are fixed at
 * construction and read through plain getters.
 */
package com.sytanix.service.events;

@SuppressWarnings("UnusedDeclaration")
public class PermissionChangedEvent
{
	private final String permission;
	private final int permissionGranted;

	public PermissionChangedEvent(String permission, int permissionGranted)
	{
		this.permission = permission;
		this.permissionGranted = permissionGranted;
	}

	public int getPermissionGranted()
	{
		return permissionGranted;
	}

	public String getPermission()
	{
		return permission;
	}
}
