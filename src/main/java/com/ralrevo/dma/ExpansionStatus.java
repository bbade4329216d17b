/*
 * States of the load, expand and save phases, each with its running, success, error and cancelled
 * outcomes.
 */
package com.ralrevo.dma;

/**
 * Status of the playlist manager, kept in shared preferences by Audio621634_PlaylistManager.
 */
enum ExpansionStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
