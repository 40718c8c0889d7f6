package de.syvalio.project;

/**
 * Callback invoked regularly during long-running archive operations, so the caller can stay responsive.
 */
@FunctionalInterface
public interface KeepAlive {

	/** Called periodically while work is in progress. */
	void now();

}
