/*
 * Signs a user in on a background thread and returns the user together with layout column widths.
 * A card code looks up an active user. With no code on a demo database, the first admin is loaded,
 * or created when none exists, and its type is set to CHOOSE. doWork builds the User from one row
 * of getUserSelectQuery, then adds register settings and, for POS, BOUTIQUE and CHOOSE types,
 * scales configuration and widths. Each login also writes a row to User_log. The listener fields
 * are read on both threads and can be swapped while the task runs.
 */
package com.zenratra.pos_android.async;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.ScalesConf;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.registration.RegistrationClient;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class AsyncAuth extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    /**
     * Identifies the operation to the listener in showProgress and postResult.
     */
    AsyncAction mAction;
    AsyncListener mListener;
    /**
     * Set once in onPreExecute and read by doInBackground to fail fast without a network.
     */
    boolean isOnline;
    private static final String DEMO_ADMIN_LEVEL = "A";
    /**
     * 32 characters, so a 4-character card code has 32^4 = 1,048,576 possible values.
     */
    private static final String DEMO_ADMIN_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Carries the user and whether the user's register has a scales model configured, so doWork
     * can decide whether to load ScalesConf.
     */
    private static class LoadedUserData {
        final User user;
        final boolean hasScales;

        LoadedUserData(User user, boolean hasScales) {
            this.user = user;
            this.hasScales = hasScales;
        }
    }

    public AsyncAuth(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    protected void onPreExecute() {

        // False when no listener is attached, so doInBackground then takes the no-connection path.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());

        if (isOnline) {
            mListener.showProgress (mAction, true);
        }
    }

    /**
     * Hides the progress shown for this action before dropping the listener, so a result that
     * arrives later is discarded by onPostExecute.
     */
    public void onDetached() {
        if (mListener != null) {
            mListener.showProgress (mAction, false);
        }
        mListener = null;
    }

    /**
     * Detaches only when given the current listener, so a stale listener cannot clear one that
     * attached after it.
     */
    public void onDetached(AsyncListener listener) {
        if (mListener == listener) {
            onDetached();
        }
    }

    public void onAttached(AsyncListener listener) {
        mListener = listener;
        if (mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }

    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            if (!isOnline) {
                    throw new MyCustomException (mListener.getContext().getString(R.string.no_internet_connection));
            }
            Connection con;
            try {
                con = App.getDatabaseConnection();
            } catch (SQLException sqlEx) {
                // If the saved connection settings can be refreshed after the SQL error, the
                // connection is requested a second time; otherwise the original SQL error is
                // reported.
                if (RegistrationClient.refreshSavedConnectionAfterSqlFailure(sqlEx)) {
                    con = App.getDatabaseConnection();
                } else {
                    throw sqlEx;
                }
            }
            if (con != null) {
                int retryCount = 0;
                // retry once when the connection link has failed
                while (retryCount < App.NUMBER_OF_REQUEST_TRIES) {
                    try {
                        return doWork (con, params);
                    } catch (SQLException ex) {
                        // SQLState 08S01 is the standard communication-link-failure state; any
                        // other SQL error is returned to the listener at once without a retry.
                        if (ex.getSQLState() == null || !ex.getSQLState().equalsIgnoreCase("08S01")) {
                            throw ex;
                        }
                        retryCount = retryCount + 1;
                    }
                }
                // Reached only when every try ended with a link failure.
                throw new Exception (mListener.getContext().getString(R.string.unable_to_connect_to_database));
            } else {
                throw new Exception (mListener.getContext().getString(R.string.unable_to_connect_to_database));
            }
        } catch (Exception ex) {
            return new MyAsyncTaskResult<Object>(ex);
        }
    }

    /**
     * params[0] is the card code, or absent. Returns an Object[] of {User, ContentValues widths},
     * where widths is null unless the client type is POS, BOUTIQUE or CHOOSE.
     */
    private MyAsyncTaskResult doWork(Connection connection, Object... params) throws Exception {
        String code = params.length > 0 ? (String)params[0] : null;

        // A null code on a non-demo database goes to loadUserByCard, which rejects it as an
        // incorrect password.
        LoadedUserData userData = (code == null && App.isDemoDatabaseConnection())
            ? loadOrCreateDemoAdmin(connection)
            : loadUserByCard(connection, code);

        User user = userData.user;

        // Stored globally before logging, so later screens read the type of the user who just
        // logged in.
        App.CLIENT_TYPE = user.typex();
        User_log("Вход в программу Android",user.typex(),"",String.valueOf(user.id()),connection);

        ContentValues layoutWidths = null;
        if ("POS".equalsIgnoreCase(App.CLIENT_TYPE) || "BOUTIQUE".equalsIgnoreCase(App.CLIENT_TYPE) || "CHOOSE".equalsIgnoreCase(App.CLIENT_TYPE)) {
            layoutWidths = new ContentValues();
            try (Statement statementContext = connection.createStatement()) {
                // Maps each table name (Tname) to its Width from the rows with User 9999. When a
                // Tname repeats, the last row read wins.
                try (ResultSet quer = statementContext.executeQuery("SELECT `Ind`, `Tname`,`Cname`, `Width` FROM `Twidth` WHERE `User`=9999")) {
                    if (quer != null) {
                        while (quer.next()) {
                            layoutWidths.put(quer.getString("Tname"), quer.getInt("Width"));
                        }
                    }
                }
            }
            // Scales settings are only looked up when the register's andr_v_model value was
            // non-empty; a null ScalesConf leaves the user unchanged.
            if (userData.hasScales) {
                ScalesConf scalesConf = ScalesConf.getFor(connection, user);
                if (scalesConf != null) {
                    // User is rebuilt rather than changed, keeping every field and adding
                    // scalesConf.
                    user = User.create(user.id(), user.name(), user.level(), user.pass(), user.kasm(), user.typex(), user.print2(), user.isEtax(), user.isPrintQuest(), user.prroConfList(), scalesConf, user.andr_liqpay_enable(), user.andr_liqpay_private(), user.andr_liqpay_public(), user.andr_liqpay_desc());
                }
            }
        }

        return new MyAsyncTaskResult(new Object[]{user, layoutWidths});
    }

    /**
     * Matches the code exactly against Card among non-deleted users. Both an empty code and no
     * match give the same incorrect-password error, and only the first matching row is used.
     */
    private LoadedUserData loadUserByCard(Connection connection, String code) throws Exception {
        if (StringUtils.isEmpty(code)) {
            throw new Exception (mListener.getContext().getString (R.string.incorrect_password));
        }

        String query = getUserSelectQuery() + " WHERE Card=? AND Deleted=0";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString (1, code);
            try (ResultSet result = statement.executeQuery()) {
                if (result != null && result.next()) {
                    return mapLoadedUser(connection, result, code);
                }
            }
        }

        // Also reached when the driver returns a null ResultSet.
        throw new Exception (mListener.getContext().getString (R.string.incorrect_password));
    }

    /**
     * The demo admin is reloaded through loadUserByCard after insertion so it is mapped like any
     * other user, including its register settings and PRRO list.
     */
    private LoadedUserData loadOrCreateDemoAdmin(Connection connection) throws Exception {
        LoadedUserData demoAdmin = loadFirstAdmin(connection);
        if (demoAdmin == null) {
            String demoCode = createDemoAdmin(connection);
            demoAdmin = loadUserByCard(connection, demoCode);
        }
        // Only the returned object is switched to CHOOSE; the stored row keeps Typex POS from
        // createDemoAdmin.
        return forceChooseType(demoAdmin);
    }

    private LoadedUserData loadFirstAdmin(Connection connection) throws Exception {
        // Picks the non-deleted user with the lowest Ind at DEMO_ADMIN_LEVEL, or returns null when
        // there is none.
        String query = getUserSelectQuery() + " WHERE Level=? AND Deleted=0 ORDER BY Ind LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, DEMO_ADMIN_LEVEL);
            try (ResultSet result = statement.executeQuery()) {
                if (result != null && result.next()) {
                    // A null Card becomes "", and that value is stored as the user's password.
                    return mapLoadedUser(connection, result, StringUtils.defaultString(result.getString("Card")));
                }
            }
        }
        return null;
    }

    /**
     * Expects the row to come from getUserSelectQuery. SQL NULL in andr_liqpay_enable reads as 0
     * through JDBC getInt, and the string settings default to "".
     */
    private LoadedUserData mapLoadedUser(Connection connection, ResultSet result, String code) throws Exception {
        int liqpay_user_enabled  = result.getInt("andr_liqpay_enable");
        String liqpay_user_privatekey = StringUtils.defaultString(result.getString("andr_liqpay_private"));
        String liqpay_user_publickey = StringUtils.defaultString(result.getString("andr_liqpay_public"));
        String liqpay_user_desc = StringUtils.defaultString(result.getString("andr_liqpay_desc"));

        // print2 comes from the user's own setting when non-empty, otherwise from the register's.
        // Typex falls back to POS. isetax_kas is true only for strings such as "true", "yes",
        // "on", "y" or "t" under BooleanUtils.
        User user = User.create(
                result.getLong("Ind"),
                result.getString("Nt"),
                result.getString("Level"),
                code,
                result.getInt("Kasx"),
                StringUtils.defaultString(result.getString("Typex"), "POS"),
                Print2Type.fromDatabaseString(StringUtils.isNotEmpty(result.getString("print2_user"))
                        ? result.getString("print2_user")
                        : result.getString("print2_kas")),
                BooleanUtils.toBoolean(result.getString("isetax_kas")),
                result.getInt("is_print1_quest"),
                null,
                liqpay_user_enabled,
                liqpay_user_privatekey,
                liqpay_user_publickey,
                liqpay_user_desc);

        // Computed here because the column belongs to this row; ScalesConf itself is loaded later
        // in doWork.
        boolean hasScales = StringUtils.isNotEmpty(result.getString("andr_v_model"));
        // The PRRO list is looked up with the partly built user and then attached by building a
        // second User.
        List<PrroConf> prroConfList = PrroHelper.getAvailablePrros(connection, user);
        User userWithPrro = User.create(
                user.id(),
                user.name(),
                user.level(),
                user.pass(),
                user.kasm(),
                user.typex(),
                user.print2(),
                user.isEtax(),
                user.isPrintQuest(),
                prroConfList,
                user.andr_liqpay_enable(),
                user.andr_liqpay_private(),
                user.andr_liqpay_public(),
                user.andr_liqpay_desc());
        return new LoadedUserData(userWithPrro, hasScales);
    }

    /**
     * Returns the same object when the type is already CHOOSE in any letter case.
     */
    private LoadedUserData forceChooseType(LoadedUserData userData) {
        if ("CHOOSE".equalsIgnoreCase(userData.user.typex())) {
            return userData;
        }

        User user = userData.user;
        User adapted = User.create(
                user.id(),
                user.name(),
                user.level(),
                user.pass(),
                user.kasm(),
                "CHOOSE",
                user.print2(),
                user.isEtax(),
                user.isPrintQuest(),
                user.prroConfList(),
                user.scalesConf(),
                user.andr_liqpay_enable(),
                user.andr_liqpay_private(),
                user.andr_liqpay_public(),
                user.andr_liqpay_desc());
        return new LoadedUserData(adapted, userData.hasScales);
    }

    /**
     * Makes up to 50 attempts, each with a fresh 4-character card code and a DemoA_ name of 6
     * random characters. On success it returns the inserted code; after 50 collisions or failed
     * inserts it throws.
     */
    private String createDemoAdmin(Connection connection) throws Exception {
        Random random = new SecureRandom();
        // Copies Kasx from the lowest-Ind active user so the demo admin shares that register.
        int defaultKasx = resolveDemoAdminKasx(connection);

        for (int attempt = 0; attempt < 50; attempt++) {
            String code = generateRandomCode(random, 4);
            String name = "DemoA_" + generateRandomCode(random, 6);
            // Card collisions are checked only among active users, while names are checked across
            // all rows, deleted ones included.
            if (isUserCardExists(connection, code) || isUserNameExists(connection, name)) {
                continue;
            }

            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO Users (`Nt`, `Card`, `Rekv`, `Level`, `Kf`, `Deleted`, `Kasx`, `Typex`, `Tel`) " +
                            "VALUES (?, ?, '', ?, 1.00, 0, ?, ?, '')")) {
                statement.setString(1, name);
                statement.setString(2, code);
                statement.setString(3, DEMO_ADMIN_LEVEL);
                statement.setInt(4, defaultKasx);
                statement.setString(5, "POS");
                if (statement.executeUpdate() > 0) {
                    return code;
                }
            }
        }

        throw new Exception("Не удалось создать демо-администратора");
    }

    /**
     * Returns 1 when the table has no active users.
     */
    private int resolveDemoAdminKasx(Connection connection) throws Exception {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT Kasx FROM Users WHERE Deleted=0 ORDER BY Ind LIMIT 1")) {
            if (result.next()) {
                return result.getInt("Kasx");
            }
        }
        return 1;
    }

    private boolean isUserCardExists(Connection connection, String code) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM Users WHERE Card=? AND Deleted=0 LIMIT 1")) {
            statement.setString(1, code);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private boolean isUserNameExists(Connection connection, String name) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM Users WHERE Nt=? LIMIT 1")) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * Draws each character independently from DEMO_ADMIN_CODE_ALPHABET using the given generator;
     * length 0 yields "".
     */
    private String generateRandomCode(Random random, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            builder.append(DEMO_ADMIN_CODE_ALPHABET.charAt(random.nextInt(DEMO_ADMIN_CODE_ALPHABET.length())));
        }
        return builder.toString();
    }

    /**
     * Each setting comes from a correlated subquery keyed by the user's Ind (Conf_user) or
     * register Kasx (Conf_kas). When no setting row exists, the subquery gives NULL, so IFNULL
     * only replaces a NULL Val in an existing row.
     */
    private String getUserSelectQuery() {
        return "SELECT Ind, Nt, Card, Level, Kasx, Typex," +
                "(SELECT Val FROM Conf_user WHERE User=Users.Ind AND Nt='print2' LIMIT 1) AS print2_user," +
                "(SELECT Val FROM Conf_kas WHERE Kasm=Users.Kasx AND Nt='print2' LIMIT 1) AS print2_kas," +
                "(SELECT Val FROM Conf_kas WHERE Kasm=Users.Kasx AND Nt='andr_v_model' LIMIT 1) AS andr_v_model," +
                "(SELECT Val FROM Conf_kas WHERE Kasm=Users.Kasx AND Nt='isetax' LIMIT 1) AS isetax_kas," +
                    "(SELECT Val FROM Conf_user WHERE User=Users.Ind AND Nt='is_print1_quest' LIMIT 1) AS is_print1_quest," +
                "(SELECT IFNULL(`Val`,0) FROM Conf_user WHERE User=Users.Ind AND Nt='andr_liqpay_enable' LIMIT 1) AS andr_liqpay_enable," +
                "(SELECT IFNULL(`Val`,'1') FROM Conf_user WHERE User=Users.Ind AND Nt='andr_liqpay_private' LIMIT 1) AS andr_liqpay_private," +
                "(SELECT IFNULL(`Val`,'1') FROM Conf_user WHERE User=Users.Ind AND Nt='andr_liqpay_public' LIMIT 1) AS andr_liqpay_public," +
                "(SELECT IFNULL(`Val`,'1') FROM Conf_user WHERE User=Users.Ind AND Nt='andr_liqpay_desc' LIMIT 1) AS andr_liqpay_desc" +
                " FROM Users";
    }

    /**
     * Runs only while a listener is attached; with none attached, the result is dropped.
     */
    protected void onPostExecute(MyAsyncTaskResult result) {

        if (mListener != null) {
            mListener.showProgress (mAction, false);
            mListener.postResult (mAction, result);
        }
    }

        /**
         * Records a login event with the client host of the current database session. com2
         * receives the user type and user receives the id as text.
         */
        public void User_log(String com1, String com2, String ndoc, String user, Connection connection) throws Exception {
        String Ip = "";

        try (Statement stmt = connection.createStatement()) {
            // Keeps the host part before the first colon; if several rows come back the last one
            // wins, and with none the IP stays "".
            try (ResultSet resultSet = stmt.executeQuery("SELECT SUBSTRING_INDEX(host,':',1) as 'ip' FROM information_schema.processlist WHERE ID = connection_id();")) {
                while (resultSet.next()) //have records
                {
                    Ip = resultSet.getString("ip");
                }
            }
        }

        try (PreparedStatement pstmt = connection.prepareStatement("INSERT INTO `User_log`(`Com1`,`Com2`,`Ndoc`," +
                "`User`,`Ver`,`Ip`) VALUES (?,?,?,?,?,?)")) {
            pstmt.setString(1, com1);
            pstmt.setString(2, com2);
            pstmt.setString(3, ndoc);
            pstmt.setString(4, user);
            pstmt.setString(5, "A" + "1.52");
            pstmt.setString(6, Ip);
            // An insert that affects no rows is treated as failure, which aborts the login in
            // doWork.
            if (pstmt.executeUpdate() == 0) {
                throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
            }
        }
    }

}
