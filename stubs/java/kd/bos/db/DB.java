// Stand-in for the host platform: runs SQL on an H2 in-memory database per route name, created on
// first use from the classpath script db/<route>.sql where one exists. Ids come from the sequence
// that the data store uses.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.DataStore;

public class DB {

    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (Connection con = connect(route); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            List<Row> rows = new ArrayList<>();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> columns = new LinkedHashMap<>();
                for (int i = 1; i <= count; i++) {
                    columns.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(columns));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = connect(route); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs one statement (for a test or the example to put host data in place). */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection con = connect(route); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long genLongId(String tableName) {
        return DataStore.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String name = route.getRouteKey();
        Connection con = DriverManager.getConnection("jdbc:h2:mem:" + name.replace('.', '_') + ";DB_CLOSE_DELAY=-1");
        if (CREATED.add(name)) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + name + ".sql")) {
                if (in != null) {
                    String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                    try (Statement st = con.createStatement()) {
                        for (String statement : script.split(";")) {
                            if (!statement.trim().isEmpty()) {
                                st.execute(statement);
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return con;
    }
}
