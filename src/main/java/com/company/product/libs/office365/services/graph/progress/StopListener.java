/*
 * Polled during listings; once it answers true, the listing stops early.
 */
package com.company.product.libs.office365.services.graph.progress;

/**
 * Handed in by the library's caller to stop a long listing.
 */
public interface StopListener {
    boolean isStopped();
}
