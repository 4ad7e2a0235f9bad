package com.belbelio.libs.cache;

/**
 * The data to be cached in a cache that destroys it's contents.
 *
 * <strong>Concurrency Semantics:<strong>This interface must be guaranteed to be implemented in a thread safe manner.
 */
public interface Data {
	/**
	 * This method is called immediately before the cache discards this object.
	 *
	 * <strong>Concurrency Semantics:<strong>This method must be guaranteed to be
	 * implemented in a thread safe manner.
	 */
	void destroy();
}
