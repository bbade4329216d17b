/*
 * Turns the stored player_type name into a PlayerType, with STREAM when none is stored; valueOf
 * throws IllegalArgumentException for a name that matches no constant.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player preferences kept in the default shared preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
