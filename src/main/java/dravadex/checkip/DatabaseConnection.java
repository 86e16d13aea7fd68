/*
 * Holds one JDBC connection used for the IP lookups and the log of failed logins. init opens the
 * connection from the configured URL and credentials and creates the error table and the list
 * table if they are absent. It then prepares one insert and one select statement that later calls
 * reuse. The connected flag records whether that whole sequence succeeded. getIPList retries a
 * failed query once after reconnecting, while addCheckFail only logs its errors. The SQL uses
 * backtick-quoted identifiers and NOW(), and the table names come from the config.
 */
package dravadex.checkip;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseConnection {
    //DB fields
    private Logger log;
    private DatabaseConnectionConfig config;
    private Connection connection;
    /**
     * True only after init has finished every setup step; close and a failed init both clear it.
     */
    private boolean connected;

    //statements
    private PreparedStatement statementAddCheckFail, statementGetIPs;

    public DatabaseConnection(Logger log) {
        this.log = log;
    }

    /**
     * Returns whether setup succeeded. The tables are created before the statements are prepared
     * because both statements name those tables.
     */
    public boolean init(DatabaseConnectionConfig config){
        try {
            this.log.info("Connecting to database...");
            this.config = config;
            this.connection = DriverManager.getConnection(config.url, config.username, config.pass);
            this.log.info("Connected to database");

            //Create DB tables
            this.initTableErrors();
            this.initTableList();
            this.prepareStatements();
            this.connected = true;
            return true;
        } catch (SQLException e) {
            this.connected = false;
            this.log.log(Level.SEVERE, "Couldn't connect to database", e);
            // A connection that opened but couldn't be set up is released with its statements.
            this.close();
            return this.connected;
        }
    }

    public boolean close(){
        try {
            this.log.info("Closing DB connection...");
            this.connected = false;
            // connected is cleared first, so a failure while closing still makes later lookups try
            // to reconnect.
            // Nothing is open when the database could not be reached.
            if (this.connection != null)
                this.connection.close();
            this.log.info("DB connection closed");
            return true;
        } catch (SQLException e) {
            this.log.log(Level.WARNING, "Error closing DB connection", e);
            return false;
        }
    }

    /**
     * The insert fills date on the database side with NOW(), so callers pass only name, ip and
     * UUID.
     */
    private void prepareStatements() throws SQLException {
        //Add CheckFail
        this.statementAddCheckFail = connection.prepareStatement("INSERT INTO `" + this.config.table_error + "`" +
                "(`name`,`ip`, `UUID`, `date`) VALUES(?, ?, ?, NOW())");

        //GetIPs
        this.statementGetIPs = this.connection.prepareStatement("SELECT `ip` FROM `" + this.config.table_list + "` WHERE `name` = ?");
    }

    /**
     * Each row lets one name log in from one IP, or from a prefix pattern ending in %; KEY(`name`)
     * indexes the lookup made by getIPList.
     */
    private void initTableList() throws SQLException{
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("CREATE TABLE IF NOT EXISTS `").append(this.config.table_list).append("` (");

        queryBuilder.append("`name` VARCHAR(30) NOT NULL, ");
        queryBuilder.append("`ip` VARCHAR(45) NOT NULL, ");
        queryBuilder.append("`UUID` VARCHAR(36) NOT NULL, ");

        queryBuilder.append("KEY(`name`))");

        queryBuilder.append("CHARACTER SET utf8");

        String query = queryBuilder.toString();
        Statement statement = this.connection.createStatement();
        statement.executeUpdate(query);
        statement.close();
    }

    private void initTableErrors() throws SQLException{
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("CREATE TABLE IF NOT EXISTS `").append(this.config.table_error).append("` (");

        queryBuilder.append("`name` VARCHAR(30) NOT NULL, ");
        queryBuilder.append("`ip` VARCHAR(45) NOT NULL, ");
        queryBuilder.append("`UUID` VARCHAR(36) NOT NULL, ");
        queryBuilder.append("`date` DATETIME NOT NULL, ");

        queryBuilder.append("KEY(`name`))");

        queryBuilder.append("CHARACTER SET utf8");

        String query = queryBuilder.toString();
        Statement statement = this.connection.createStatement();
        statement.executeUpdate(query);
        statement.close();
    }

    public void addCheckFail(String name, String ip, String UUID) {
        try {
            this.statementAddCheckFail.setString(1, name);
            this.statementAddCheckFail.setString(2, ip);
            this.statementAddCheckFail.setString(3, UUID);
            this.statementAddCheckFail.executeUpdate();
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Database error", e);
        }
    }

    /**
     * Returns null when the database is unreachable or the query fails twice, and an empty array
     * when the name has no rows; callers must tell these two cases apart.
     */
    public String[] getIPList(String name) {
        return this.getIPList(name, true);
    }

    private String[] getIPList(String name, boolean reconnectOnFail) {
        try {
            // An earlier failed init leaves connected false, so each lookup makes one fresh
            // attempt before giving up.
            if(!this.connected){
                //try to auto-reconnect only once
                this.init(this.config);
            }
            if(!this.connected){
                return null;
            }

            this.statementGetIPs.setString(1, name);
            ResultSet set = this.statementGetIPs.executeQuery();

            ArrayList < String > ipList = new ArrayList < String > ();

            while (set.next()) {
                ipList.add(set.getString("ip"));
            }

            set.close();

            return ipList.toArray(new String[ipList.size()]);

        } catch (Exception e) {
            if(reconnectOnFail){
                this.log.log(Level.FINE, "Database error", e);
                this.reconnect();
                return this.getIPList(name, false);
            }else{
                this.log.log(Level.SEVERE, "Database error", e);
                return null;
            }
        }

    }

    private void reconnect(){
        this.log.info("Connection probably lost. Reconnecting...");
        // The old connection and its statements are released before init replaces them.
        this.close();
        this.init(this.config);
    }
}
