/*
 * Per-device sync outcome shown as the list row's status icon.
 */
package com.telvidex.fleetgenius;

public enum SyncStatus { UNSYNCED, SYNCED, FAILED }
