// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * Raw SQL on an in-memory H2 database, one per route name. Parameters (SqlParameter or plain
 * values) are bound by position. Inside a transaction the connections do not commit until it ends.
 */
public class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();
    private static boolean inTransaction;

    private static Connection connection(DBRoute route) {
        return CONNECTIONS.computeIfAbsent(route.getRouteKey(), key -> {
            try {
                Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
                connection.setAutoCommit(!inTransaction);
                return connection;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The algoKey argument is never read in this stub; in the platform it names the DataSet that
     * the query returns.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    columns.add(resultSet.getMetaData().getColumnLabel(i));
                }
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(columns, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            bind(statement, params);
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof SqlParameter) {
                    statement.setObject(i + 1, ((SqlParameter) param).getValue(), ((SqlParameter) param).getDbType());
                } else {
                    statement.setObject(i + 1, param);
                }
            }
        }
    }

    /** Opens a transaction on every connection (the stand-in's TX calls it). */
    public static void begin() {
        inTransaction = true;
        forEach(connection -> connection.setAutoCommit(false));
    }

    /** Rolls every connection back (the stand-in's TX calls it). */
    public static void rollback() {
        forEach(Connection::rollback);
    }

    /** Commits what is left and ends the transaction (the stand-in's TX calls it). */
    public static void end() {
        inTransaction = false;
        forEach(connection -> connection.setAutoCommit(true));
    }

    private interface SqlAction {
        void run(Connection connection) throws SQLException;
    }

    private static void forEach(SqlAction action) {
        try {
            for (Connection connection : CONNECTIONS.values()) {
                action.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
