/*
 * Supplies a Context, a request retry count and a JDBC Connection to code that runs SQL.
 */
package com.zenratra.booking;

import android.content.Context;

import java.sql.Connection;
import java.sql.SQLException;

public interface SqlExecutionHelper {
    Context getSqlContext();

    int getRequestTriesCount();

    Connection getSqlConnection() throws ClassNotFoundException, SQLException;
}
