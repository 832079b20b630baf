/*
 * Stores the coin economy in a database file: issued coins with their owner and purchase time, a
 * base and a current price, and a log of every change to the current price. Connect must run
 * before any other call, then CreateTables, then InitTables with the configured base price. Each
 * price write goes through SetCurrentPrice, which also appends a growth_log row. Removing the last
 * coin resets the current price to the base, and GrowCoin raises the current price in proportion
 * to the number of coins outstanding.
 */
package com.valletia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class EnderCoinDB
{
  //#region DATABASE LINK SETUP
    DatabaseLink dbLink = null;
    /**
     * Joined under the data folder given to Connect.
     */
    String dbFile = "database.db";
  
    public EnderCoinDB()
    {
      dbLink = new DatabaseLink();
    }
  
    public void Connect(String dataFolder)
    {
      dbLink.Connect(dataFolder + "/" + dbFile);
    }
  
    public void Disconnect()
    {
      dbLink.Disconnect();
    }
  
    /**
     * IF NOT EXISTS lets this run on every start without touching existing rows.
     */
    public void CreateTables()
    {
      //ender coin table
        String table1 = "CREATE TABLE IF NOT EXISTS ender_coins (\n"
                + "coin_id TEXT NOT NULL PRIMARY KEY,\n"
                + "player_uuid TEXT NOT NULL,\n"
                + "purchase_date INTEGER NOT NULL\n"
                + ");";
  
      //price table
      String table2 = "CREATE TABLE IF NOT EXISTS price_values (\n"
              + "type TEXT NOT NULL PRIMARY KEY,\n"
              + "value REAL NOT NULL\n"
              + ");";
  
      //growth log
      String table3 = "CREATE TABLE IF NOT EXISTS growth_log (\n"
              + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n"
              + "timestamp INTEGER NOT NULL,\n"
              + "old_value REAL NOT NULL,\n"
              + "new_value REAL NOT NULL\n"
              + ");";
  
      dbLink.Execute(table1);
      dbLink.Execute(table2);
      dbLink.Execute(table3);
    }
  
    //#endregion DATABASE LINK SETUP
  
    //#region SETUP METHODS
  
    public void InitTables(double configBasePrice)
    {
      // A result of 0 stands for no stored base row, since GetBasePrice returns 0 when the row is
      // missing or the query fails.
      double dbBasePrice = GetBasePrice();
  
      if(dbBasePrice == 0) //uninitialized
      {
        SetBasePrice(configBasePrice);
        SetCurrentPrice(configBasePrice);
  
      }
      else if(dbBasePrice != configBasePrice) //different from config
      {
        SetBasePrice(configBasePrice);
        // Example: stored base 10, current 12. A config of 15 sets base and current to 15. A
        // config of 8 sets base to 8 and keeps current at 12 unless no coins exist.
        if(configBasePrice > GetCurrentPrice())
        {
          SetCurrentPrice(configBasePrice);
        }
        // With no coins outstanding, the current price follows the config even when that lowers
        // it.
        if(GetTotalCoinCount() == 0)
        {
          SetCurrentPrice(configBasePrice);
        }
  
      }
    }
  
    public long GetLastGrowth()
    {
      long lastGrowth = 0;
  
      // The highest id is the most recent insert, so this is the time of the last price change, or
      // 0 when the log is empty.
      String getLastGrowth = "SELECT timestamp FROM growth_log ORDER BY id DESC LIMIT 1;";
      try
      {
        ResultSet rslt = dbLink.ExecuteQuery(getLastGrowth);
        if(rslt != null)
        {
          if (rslt.next())
          {
            lastGrowth = rslt.getLong(1);
          }
          rslt.close();
        }
      }
      catch (SQLException e)
      {
        EnderCoin.SendToConsole(e.getMessage());
        lastGrowth = 0;
      }
  
      return lastGrowth;
    }
  
    private void AddGrowthLog(double oldPrice, double newPrice)
    {
      // Milliseconds since the Unix epoch, the same unit as purchase_date.
      long now = new Date().getTime();
      String insertGrowth = "INSERT INTO growth_log (timestamp, old_value, new_value) VALUES ("
        + now + ", " + oldPrice + ", " + newPrice + ");";
      dbLink.Execute(insertGrowth);
    }
  
    public double GetBasePrice()
    {
      double base = 0;
      String getBase = "SELECT value FROM price_values WHERE type='base';";
      try
      {
        ResultSet rslt = dbLink.ExecuteQuery(getBase);
        if(rslt != null)
        {
          if(rslt.next())
          {
            base = rslt.getDouble(1);
          }
          rslt.close();
        }
      }
      catch (SQLException e)
      {
        EnderCoin.SendToConsole(e.getMessage());
        base = 0;
      }
  
      return base;
    }
  
    private void SetBasePrice(double newBase)
    {
      double dbBase = GetBasePrice();
      // Chooses between UPDATE and INSERT from the stored value. A stored base of 0 or below is
      // treated like a missing row.
      if(dbBase > 0) //update it
      {
        String updateBase = "UPDATE price_values SET value = " + newBase + " WHERE type = 'base';";
        dbLink.Execute(updateBase);
      }
      else //insert it
      {
        String insertBase = "INSERT INTO price_values (type, value) VALUES ('base', " + newBase + ");";
        dbLink.Execute(insertBase);
      }
    }
  
    public double GetCurrentPrice()
    {
      double currentPrice = 0;
      String getCurrent = "SELECT value from price_values WHERE type='current';";
  
      try
      {
        ResultSet rslt = dbLink.ExecuteQuery(getCurrent);
        if(rslt != null)
        {
          if(rslt.next())
          {
            currentPrice = rslt.getDouble(1);
          }
          rslt.close();
        }
      }
      catch (SQLException e)
      {
        EnderCoin.SendToConsole(e.getMessage());
        currentPrice = 0;
      }
  
      return currentPrice;
    }
  
    private void SetCurrentPrice(double newCurrent)
    {
      double dbCurrent = GetCurrentPrice();
  
  
      // Updates log the old and new price. The first insert logs 0 as the old value, so every
      // price ever set appears in growth_log.
      if(dbCurrent > 0) //update it
      {
        String updateCurrent = "UPDATE price_values SET value = " + newCurrent + " WHERE type = 'current';";
        dbLink.Execute(updateCurrent);
  
        //also log to growth table
        AddGrowthLog(dbCurrent, newCurrent);
      }
      else //insert it
      {
        String insertCurrent = "INSERT INTO price_values (type, value) VALUES ('current', " + newCurrent + ");";
        dbLink.Execute(insertCurrent);
  
        AddGrowthLog(0, newCurrent);
      }
    }
  
    public int GetTotalCoinCount()
    {
      int total = 0;
      String getTotal = "SELECT COUNT(*) from ender_coins;";
      try
      {
        ResultSet rslt = dbLink.ExecuteQuery(getTotal);
        if(rslt != null)
        {
          if(rslt.next())
          {
            total = rslt.getInt(1);
          }
          rslt.close();
        }
      }
      catch (SQLException e)
      {
        EnderCoin.SendToConsole(e.getMessage());
        total = 0;
      }
  
      return total;
    }
  
    /**
     * Has no effect when no base price is stored, so the current price is never set to 0 here.
     */
    private void SetCurrentToBase()
    {
      double base = GetBasePrice();
      if(base > 0)
      {
        SetCurrentPrice(base);
      }
    }
  
    //#endregion SETUP METHODS
  
    //#region GENERAL INTERACTION METHODS
  
    //doubles single quotes so the value stays inside its SQL string literal
    private static String EscapeSql(String value)
    {
      // String.valueOf turns null into the text null instead of throwing.
      return String.valueOf(value).replace("'", "''");
    }
  
    public boolean IDExists(String id)
    {
      // Starts true so that a failed query, or a null result set, reports the id as taken instead
      // of free.
      boolean exists = true;
      String findByID = "SELECT coin_id FROM ender_coins WHERE coin_id='" + EscapeSql(id) + "';";
  
      try
      {
        ResultSet rslt = dbLink.ExecuteQuery(findByID);
        if(rslt != null)
        {
          if(!rslt.next())
          {
            exists = false; //next didn't return anything
          }
          rslt.close();
        }
      }
      catch (SQLException e)
      {
        EnderCoin.SendToConsole(e.getMessage());
        exists = true;
      }
  
      return exists;
    }
  
    public void AddNewCoin(String coinID, String playerUUID)
    {
      // Purchase time in epoch milliseconds.
      long now = new Date().getTime();
  
      String addQuery =
        "INSERT INTO ender_coins (coin_id, player_uuid, purchase_date)\n"
          +"VALUES ('"+ EscapeSql(coinID) +"', '"+ EscapeSql(playerUUID) +"', "+ now +");";
  
      dbLink.Execute(addQuery);
    }
  
    public void RemoveCoin(String coinID)
    {
      String removeQuery =
        "DELETE FROM ender_coins WHERE coin_id='"+ EscapeSql(coinID) +"';";
      dbLink.Execute(removeQuery);
  
      // Once the last coin is deleted the current price returns to the base. This change is logged
      // like any other price change.
      if(GetTotalCoinCount() == 0) //set up the current to be the same as the base (no unnecessary growth)
      {
        SetCurrentToBase();
      }
    }
  
    //#endregion
  
    //#region GROWTH
  
    public void GrowCoin(double factor)
    {
      double oldCurrent = GetCurrentPrice();
      // Growth is linear in the coin count. Example: current 10.00, 3 coins, factor 0.05 gives
      // 10.15 after rounding to 2 places. With no coins the price is unchanged, but a log row is
      // still written.
      double newCurrent = DBSUtils.RoundDouble(oldCurrent + (GetTotalCoinCount() * factor),2);
  
      SetCurrentPrice(newCurrent);
    }
  
    //#endregion
}
