/*
 * Single callback asking an implementer to scan one file path.
 */
package com.bravazo.flickfolio;

public interface IMediaScanner {
	public void scan(String path);
}
