package com.torrovex.db;

import java.io.Serializable;

/** Base of the rows kept in the app's greenDAO database. */
public class DBKeep implements Serializable {
    private static final long serialVersionUID = 1L;
}
