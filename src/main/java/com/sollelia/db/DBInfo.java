package com.sollelia.db;

import java.util.List;

/**
 * Describes one app database: its file name, its schema version and any extra SQL to run when
 * its tables are created. Java, so that Kotlin implements it with getDatabaseName() while
 * callers read it as the property databaseName.
 */
public interface DBInfo {
    String getDatabaseName();

    int getDatabaseVersion();

    List<String> getTableCreationQueries();
}
