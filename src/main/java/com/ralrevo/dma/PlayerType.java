/*
 * A one-value enum naming how the player gets its audio.
 */
package com.ralrevo.dma;

/**
 * How tracks are played: streamed from their source.
 */
enum PlayerType {
	STREAM
}
