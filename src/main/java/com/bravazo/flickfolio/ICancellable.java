/*
 * Cancellation flag that work can query and then reset.
 */
package com.bravazo.flickfolio;

public interface ICancellable {
    public boolean isCancelled();
    public void resetCancel();
}
