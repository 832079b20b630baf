/*
 * Wraps a single JDBC connection to an SQLite file: Connect opens it, Execute and ExecuteQuery run
 * SQL on it, and Disconnect closes it. SQL and driver errors are logged through
 * EnderCoin.SendToConsole and reported as false or null rather than thrown.
 */
package com.valletia;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseLink
{
    Connection db = null;

    public DatabaseLink()
    {
        db = null;
    }

    public boolean Connect(String dbFile)
    {
        boolean success = false;
        try
        {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite:
            // URL; if the class cannot be found, Connect returns false.
            Class.forName("org.sqlite.JDBC");
            String url = "jdbc:sqlite:" + dbFile;
            db = DriverManager.getConnection(url);
            success = true;
        }
        catch (SQLException e)
        {
            EnderCoin.SendToConsole(e.getMessage());
            success = false;
        }
        catch (ClassNotFoundException e)
        {
            EnderCoin.SendToConsole(e.getMessage());
            success = false;
        }
        return success;
    }

    public boolean Disconnect()
    {
        boolean success = false;
        try
        {
            // Calling Disconnect before any successful Connect still counts as success.
            if (db != null)
            {
                db.close();
            }
            success = true;
        }
        catch (SQLException ex)
        {
            EnderCoin.SendToConsole(ex.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Connect must have succeeded first, because db is used without a null check.
     * Try-with-resources closes the statement, and any result is discarded.
     */
    public boolean Execute(String query) {
        boolean success = false;
        try (Statement stmt = db.createStatement())
        {
            stmt.execute(query);
            success = true;
        }
        catch (SQLException e)
        {
            EnderCoin.SendToConsole(e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * The caller owns the returned ResultSet and must close it to release its statement; null
     * means the query failed.
     */
    public ResultSet ExecuteQuery(String query) {
        ResultSet rslt = null;
        try
        {
            Statement stmt = db.createStatement();
            stmt.closeOnCompletion(); // closed with the result set
            rslt = stmt.executeQuery(query);
        }
        catch (SQLException e)
        {
            EnderCoin.SendToConsole(e.getMessage());
            rslt = null;
        }
        return rslt;
    }

}
