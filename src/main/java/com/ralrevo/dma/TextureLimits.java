/*
 * Volatile, so a value written on one thread is seen by readers on any other without locking.
 */
package com.ralrevo.dma;

/**
 * The largest bitmap a hardware canvas takes, as recorded by MaxTextureSizeLinearLayout; 0 until a
 * hardware-accelerated draw has happened.
 */
final class TextureLimits {
	static volatile int maxWidth;
	static volatile int maxHeight;

	private TextureLimits() {
	}
}
