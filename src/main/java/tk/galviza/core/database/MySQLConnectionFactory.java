/*
 * Builds a JDBC connection to a MySQL server from settings given through chained setters, and
 * closes such connections on request. Set host, port, user, password and database before calling
 * build, because each call opens a new connection from whatever values are stored at that moment.
 */
package tk.galviza.core.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

public class MySQLConnectionFactory
{

    private static Connection connection;
    private Logger log = Logger.getLogger ("minecraft");
    private String host;
    private int port;
    private String user;
    private String password;
    private String database;

    public MySQLConnectionFactory()
    {
    }

    public MySQLConnectionFactory setHost(String host) // returns this so the setters can be chained in a 1 liner
    {
        this.host = host;
        return this;
    }

    public MySQLConnectionFactory setPort (int port) {
        this.port = port;
        return this;
    }

    public MySQLConnectionFactory setUser (String user) {
        this.user = user;
        return this;
    }

    public MySQLConnectionFactory setPassword (String password) {
        this.password = password;
        return this;
    }

    public MySQLConnectionFactory setDatabase (String database) {
        this.database = database;
        return this;
    }

    public Connection build() throws ClassNotFoundException, SQLException
    {
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
            String jdbcString = String.format("jdbc:mysql://%s:%d/%s", this.host, this.port, this.database);
            return DriverManager.getConnection(jdbcString, this.user, this.password);
        }
        catch (ClassNotFoundException up)
        {
            throw up;
        }
    }

    public void destroy(Connection conn) throws SQLException
    {
        // A null or already closed connection is skipped, so calling this twice on the same
        // connection is harmless.
        if (conn != null && !conn.isClosed())
        {
            conn.close();
        }
    }

}
