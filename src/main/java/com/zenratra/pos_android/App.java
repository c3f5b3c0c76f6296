/*
 * Application subclass that holds process-wide database settings and a single shared MySQL JDBC
 * connection, and hands them to other code through SqlExecutionHelper. onCreate runs first: it
 * stores the static context, loads connection settings from default shared preferences with the
 * DEMO_ values as fallbacks, normalizes and re-saves the URL, and registers a callback that
 * applies the saved screen orientation. getDatabaseConnection reuses the static connection while
 * it is valid and otherwise reopens it through openConnection, which adds missing URL parameters
 * and wraps failures in a detailed message. setDatabaseConnection swaps in a new connection and
 * persists the new settings.
 */
package com.zenratra.pos_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.pos_android.prro.ActivityPrro;
import com.zenratra.pos_android.util.SimpleActivityLifecycleCallbacks;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class App extends Application implements SqlExecutionHelper {

    /**
     * The primary endpoint comes first in REGISTRATION_SERVICE_URLS, with the fallback second.
     */
    public static final String REGISTRATION_SERVICE_URL = "https://license.example/service/license_get_v2.php";
    public static final String REGISTRATION_SERVICE_FALLBACK_URL = "http://203.0.113.10/service/license_get_v2.php";
    public static final String[] REGISTRATION_SERVICE_URLS = {
            REGISTRATION_SERVICE_URL,
            REGISTRATION_SERVICE_FALLBACK_URL
    };
    public static final String REGISTRATION_PRODUCT = "android_pos";
    /**
     * Returned to SqlExecutionHelper by getRequestTriesCount.
     */
    public static final int NUMBER_OF_REQUEST_TRIES = 2;

    @Deprecated
    public static String MASTER_DB_URL = "";
    @Deprecated
    public static String MASTER_DB_USER = "";
    @Deprecated
    public static String MASTER_DB_PASS = "";
    @Deprecated
    public static String MASTER_DB_URL_PS = "";
    @Deprecated
    public static String MASTER_DB_USER_PS = "";
    @Deprecated
    public static String MASTER_DB_PASS_PS = "";

    //DEMO
    public static String DEMO_URL;
    /**
     * The DEMO_ values are onCreate's defaults when preferences lack a key; this URL already holds
     * the parameters ensureSecurityParams adds, so normalizing leaves it unchanged and
     * isDemoDatabaseConnection's string comparison still matches.
     */
    public static String DEMO_DB_URL = "jdbc:mysql://203.0.113.20/for_test?characterEncoding=UTF-8&connectTimeout=0&socketTimeout=0&autoReconnect=true&allowPublicKeyRetrieval=true&useSSL=false&serverTimezone=UTC";
    public static String DEMO_DB_USER = "ftest";
    public static String DEMO_DB_DB = "for_test";
    public static String DEMO_DB_PASS = "DEMO_DB_PASSWORD_PLACEHOLDER";
    public static String DEMO_CLIENT_TYPE = "POS";
    public static String DEMO_STAT_LOGIN = "";
    public static String DEMO_STAT_PASS = "";

    /**
     * Shared by getDatabaseConnection and setDatabaseConnection; null means the next request opens
     * a new connection.
     */
    private static Connection connection = null;
    private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
    private static final String SQL_LOG_TAG = "AppSql";
    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static Context context = null;

    public static int GLOBAL_SCREEN_ORIENTATION;

    public static String DB_DB;
    public static String DB_USER;
    public static String DB_PASS;
    public static String DB_URL;
    public static String STAT_PASS;
    public static String STAT_LOGIN;
    public static String CLIENT_TYPE;

    /**
     * Applies GLOBAL_SCREEN_ORIENTATION to each newly created activity, except the listed activity
     * types, which are left untouched.
     */
    static class OrientationActivityLifecycleCallbacks extends SimpleActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!(activity instanceof ActivityInitPrefs)
                    && !(activity instanceof ActivityPrro)
                    && !(activity instanceof ActivityCafeTable)
                    && !(activity instanceof MainActivity)
                    && !(activity instanceof ActivityPosAction1)
                    && !(activity instanceof ActivityPosAction2)
                    && !(activity instanceof ActivityPosAction3)
                    && !(activity instanceof ActivityPosAction4)
                    && !(activity instanceof ActivityPosRetAction1)
                    && !(activity instanceof ActivityPosRetAction2)
                    && !(activity instanceof ActivityPosRetAction3)
                    && !(activity instanceof ActivityPosRetAction4)
                    && !(activity instanceof ActivityUsbConnect)
            ) {
                activity.setRequestedOrientation(GLOBAL_SCREEN_ORIENTATION);
            }
        }
    }

    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s per socket read.
     */
    private static Properties buildConnectionProperties(final String username, final String password) {
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", username);
        connectionProperties.setProperty("password", password);
        connectionProperties.setProperty("useUnicode", "true");
        connectionProperties.setProperty("characterEncoding", "UTF-8");
        connectionProperties.setProperty("allowPublicKeyRetrieval", "true");
        connectionProperties.setProperty("useSSL", "false");
        connectionProperties.setProperty("serverTimezone", "UTC");
        connectionProperties.setProperty("connectTimeout", "10000");
        connectionProperties.setProperty("socketTimeout", "15000");
        connectionProperties.setProperty("tcpKeepAlive", "true");
        connectionProperties.setProperty("autoReconnect", "true");
        return connectionProperties;
    }

    public static Connection openConnection(final String url, final String username, final String password)
            throws ClassNotFoundException, SQLException {
        // Loads the driver class so DriverManager can find it; a missing driver surfaces as
        // ClassNotFoundException.
        Class.forName(MYSQL_DRIVER);

        final String normalizedUrl = ensureSecurityParams(url);
        try {
            return DriverManager.getConnection(normalizedUrl, buildConnectionProperties(username, password));
        } catch (SQLException error) {
            final String message = buildDetailedSqlErrorMessage(normalizedUrl, username, error) + collectSqlChainMessages(error);
            Log.e(SQL_LOG_TAG, message, error);
            // The rethrown exception keeps the original SQLState, vendor code and cause, so
            // callers can still branch on codes while logs get the fuller message.
            throw new SQLException(message, error.getSQLState(), error.getErrorCode(), error);
        }
    }

    private static void closeConnectionSilently() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
            // Ignore close errors and force new connection on retry.
        } finally {
            // Cleared in finally, so even a failed close leaves null and forces a fresh open next
            // time.
            connection = null;
        }
    }

    private static String ensureSecurityParams(final String url) {
        if (url == null) {
            return null;
        }

        final String result = normalizeCharacterEncoding(url);
        final boolean hasPublicKeyRetrieval = result.contains("allowPublicKeyRetrieval");
        final boolean hasUseSsl = result.contains("useSSL");
        final boolean hasServerTimezone = result.contains("serverTimezone=");
        if (hasPublicKeyRetrieval && hasUseSsl && hasServerTimezone) {
            return result;
        }

        final StringBuilder extraParams = new StringBuilder();
        if (!hasPublicKeyRetrieval) {
            extraParams.append("allowPublicKeyRetrieval=true");
        }
        if (!hasUseSsl) {
            if (extraParams.length() > 0) {
                extraParams.append('&');
            }
            extraParams.append("useSSL=false");
        }
        if (!hasServerTimezone) {
            if (extraParams.length() > 0) {
                extraParams.append('&');
            }
            extraParams.append("serverTimezone=UTC");
        }

        // "&" when the URL already has a query string, otherwise "?" starts one.
        final String separator = result.contains("?") ? "&" : "?";
        return result + separator + extraParams;
    }

    private static String normalizeCharacterEncoding(final String url) {
        // Case-insensitive and with an optional hyphen, so utf8, Utf-8 and UTF8 all become UTF-8.
        return url.replaceAll("(?i)characterEncoding=utf-?8", "characterEncoding=UTF-8");
    }

    private static String buildDetailedSqlErrorMessage(
            final String url,
            final String username,
            final SQLException error
    ) {
        // Includes host, database and user name but not the password.
        return "Не удалось подключиться к MySQL (" + extractHostAndDatabase(url)
                + ", пользователь '" + username + "'"
                + ", SQLState=" + error.getSQLState()
                + ", vendorCode=" + error.getErrorCode() + ") : "
                + error.getMessage();
    }

    /**
     * Walks both the getNextException chain and the getCause chain, one line per link; empty when
     * neither exists.
     */
    private static String collectSqlChainMessages(final SQLException error) {
        final StringBuilder chain = new StringBuilder();
        SQLException next = error.getNextException();
        while (next != null) {
            chain.append("\nnext: ").append(next.getMessage());
            next = next.getNextException();
        }

        Throwable cause = error.getCause();
        while (cause != null) {
            chain.append("\ncause: ").append(cause.getMessage());
            cause = cause.getCause();
        }
        return chain.toString();
    }

    private static String extractHostAndDatabase(final String url) {
        if (url == null) {
            return "неизвестный хост";
        }

        final int schemePos = url.indexOf("//");
        if (schemePos < 0) {
            return url;
        }

        final int hostStart = schemePos + 2;
        final int dbPos = url.indexOf('/', hostStart);
        if (dbPos < 0) {
            return url.substring(hostStart);
        }

        final int paramsPos = url.indexOf('?', dbPos);
        if (paramsPos < 0) {
            return url.substring(hostStart);
        }

        return url.substring(hostStart, paramsPos);
    }

    @Override
    public Connection getSqlConnection() throws ClassNotFoundException, SQLException {
        return getDatabaseConnection();
    }

    @Override
    public Context getSqlContext() {
        return getContext();
    }

    @Override
    public int getRequestTriesCount() {
        return NUMBER_OF_REQUEST_TRIES;
    }

    public static Connection getDatabaseConnection() throws ClassNotFoundException, SQLException {
        if (connection != null) {
            try {
                // isValid waits up to 2 seconds; a closed, invalid or erroring connection is
                // dropped and reopened below.
                if (connection.isClosed() || !connection.isValid(2)) {
                    closeConnectionSilently();
                }
            } catch (SQLException ignored) {
                closeConnectionSilently();
            }
        }
        if (connection == null) {
            // The normalized URL is written back to DB_URL so later comparisons see the same
            // string that was used to connect.
            DB_URL = ensureSecurityParams(DB_URL);
            connection = openConnection(DB_URL, DB_USER, DB_PASS);
        }

        return connection;
    }

    public static void setDatabaseConnection(String login, String password, String clientInfo,
                                             String url, String user, String pass, String
                                                     client_type, String stat_login, String
                                                     stat_pass, String db_db) throws ClassNotFoundException,
            SQLException {
        // The old connection is closed before opening the new one; if opening throws, the settings
        // and preferences stay unchanged and connection stays null.
        closeConnectionSilently();
        url = ensureSecurityParams(url);
        connection = openConnection(url, user, pass);
        DB_URL = url;
        DB_USER = user;
        DB_PASS = pass;
        DB_DB = db_db;
        CLIENT_TYPE = client_type;
        STAT_LOGIN = stat_login;
        STAT_PASS = stat_pass;

        // apply writes in the background; login, password and client details are only persisted
        // here and are not kept in static fields.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putString("DB_URL", DB_URL)
                .putString("DB_USER", DB_USER)
                .putString("DB_PASS", DB_PASS)
                .putString("STAT_LOGIN", STAT_LOGIN)
                .putString("DB_DB", DB_DB)
                .putString("STAT_PASS", STAT_PASS)
                .putString("CLIENT_LOGIN", login)
                .putString("CLIENT_PASSWORD", password)
                .putString("CLIENT_DETAILS", clientInfo)
                .putString("CLIENT_TYPE", client_type)
                .apply();
    }

    public static boolean isDemoDatabaseConnection() {
        // Exact string comparison, so any URL difference, even in parameters, counts as not demo.
        return DEMO_DB_URL.equals(DB_URL);
    }


    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so code reached from here can use getContext.
        context = this;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        DB_URL = pref.getString("DB_URL", DEMO_DB_URL);
        DB_USER = pref.getString("DB_USER", DEMO_DB_USER);
        DB_PASS = pref.getString("DB_PASS", DEMO_DB_PASS);

        CLIENT_TYPE = pref.getString("CLIENT_TYPE", DEMO_CLIENT_TYPE);
        STAT_LOGIN = pref.getString("STAT_LOGIN", DEMO_STAT_LOGIN);
        DB_DB = pref.getString("DB_DB", DEMO_DB_DB);

        STAT_PASS = pref.getString("STAT_PASS", DEMO_STAT_PASS);
        // A stored URL that normalization changes is saved back, so later starts find it already
        // normalized.
        final String normalizedDbUrl = ensureSecurityParams(DB_URL);
        if (!normalizedDbUrl.equals(DB_URL)) {
            DB_URL = normalizedDbUrl;
            pref.edit().putString("DB_URL", DB_URL).apply();
        }

        // Portrait unless a different orientation was saved.
        GLOBAL_SCREEN_ORIENTATION = pref.getInt("GLOBAL_SCREEN_ORIENTATION",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        registerActivityLifecycleCallbacks(
                new OrientationActivityLifecycleCallbacks()
        );
    }
}
