package com.bravazo.flickfolio;

import androidx.core.content.FileProvider;

/**
 * Hands the app's files (downloaded photos and videos, device videos) to other apps as content
 * URIs under the authority com.bravazo.flickfolio.fileprovider; the folders it may serve are in
 * R.xml.file_paths. A subclass of its own so it never clashes with a library's FileProvider entry.
 */
public class SnapFileProvider extends FileProvider {
}
