/*
 * Runnable base that stores a query string for subclasses to read in run.
 */
package com.cmcm.discovery.model;

public abstract class SearchRunner implements Runnable {
    public String query;

    public SearchRunner(String query) {
        this.query = query;
    }
}
