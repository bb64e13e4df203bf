package com.sytanix.dataservices.os;

/**
 * Injectable wrapper for the static ContentResolver calls of the sync framework, held by
 * SyncFrameworkHelper. Nothing calls through it yet.
 */
public class ContentResolverWrapper {
}
