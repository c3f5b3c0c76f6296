package com.zenratra.pos_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' database: a MariaDB on 127.0.0.1 (.ci/run starts it; the pom names host, database, user
 * and password), emptied and loaded with db/schema.sql, and the app pointed at it the way App.onCreate
 * reads its connection (default SharedPreferences DB_URL, DB_USER, DB_PASS, DB_DB).
 */
public final class TestDb {
    static final String HOST = System.getProperty("test.db.host", "127.0.0.1:3306");
    static final String NAME = System.getProperty("test.db.name", "pos_test");
    static final String USER = System.getProperty("test.db.user", "pos");
    static final String PASS = System.getProperty("test.db.pass", "pos_test_pw");
    public static final String URL = "jdbc:mysql://" + HOST + "/" + NAME
            + "?characterEncoding=UTF-8&allowPublicKeyRetrieval=true&useSSL=false&serverTimezone=UTC";

    private TestDb() {
    }

    /** Makes the first UPDATE of Cheks fail as a lost link (SQL state 08S01); the MyISAM flag outlives the rollback. */
    static final String[] LINK_LOST_ON_FIRST_CHEKS_UPDATE = {"CREATE TABLE Link_drop (n INT) ENGINE=MyISAM",
            "CREATE TRIGGER drop_link BEFORE UPDATE ON Cheks FOR EACH ROW IF NOT EXISTS (SELECT * FROM Link_drop) THEN"
                    + " INSERT INTO Link_drop VALUES (1); SIGNAL SQLSTATE '08S01' SET MESSAGE_TEXT='link lost'; END IF"};

    /** Drops every table of the test database, loads the schema, points the app at it and returns a connection of the test's own. */
    public static Connection fresh() throws Exception {
        // Material's SnackbarManager is a static singleton: an earlier test's bar left current queues the next one behind it, held only weakly, so GC can drop it.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        Connection c = DriverManager.getConnection(URL + "&allowMultiQueries=true", USER, PASS);
        try (Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SHOW TABLES")) {
                while (rs.next()) tables.add("`" + rs.getString(1) + "`");
            }
            if (!tables.isEmpty()) st.execute("DROP TABLE " + String.join(",", tables));
            st.execute(new String(Files.readAllBytes(Paths.get(System.getProperty("test.schema", "db/schema.sql"))), StandardCharsets.UTF_8));
        }
        pointApp();
        return c;
    }

    /** Writes the connection preferences and runs App.onCreate again, which reads them. */
    public static void pointApp() {
        App app = (App) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DB_URL", URL).putString("DB_USER", USER).putString("DB_PASS", PASS)
                .putString("DB_DB", NAME).commit();
        app.onCreate();
    }

    /** Idles the main looper until done holds (AsyncTasks run on real background threads); fails after 30 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs statements (test rows) on the connection. */
    public static void exec(Connection c, String... sql) throws Exception {
        try (Statement st = c.createStatement()) {
            for (String s : sql) st.execute(s);
        }
    }
}
