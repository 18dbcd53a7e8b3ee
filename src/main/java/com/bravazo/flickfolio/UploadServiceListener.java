/*
 * Callback contract for being told that the set of uploads changed.
 */
package com.bravazo.flickfolio;

public interface UploadServiceListener
{
	public void uploadsChanged();
}
