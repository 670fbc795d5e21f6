package com.torrovex.db;

/**
 * Marks a class whose fields are filled from JSON by name (Gson), so they must keep their names.
 */
public interface Keepbase {
}
