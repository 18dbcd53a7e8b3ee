package com.bravazo.sharedlibrary;

/**
 * A screen whose progress indicator the shared library's background work can end.
 */
public interface IStopProgress {
    void stopProgress();
}
