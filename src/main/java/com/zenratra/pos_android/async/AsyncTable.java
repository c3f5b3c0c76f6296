/*
 * Reads every cafe table in one grouped query off the main thread and hands the flattened hall
 * list to the attached AsyncListener. Detaching only drops the listener, so a result that arrives
 * while no screen is attached is lost.
 */
package com.zenratra.pos_android.async;

import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.Table;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Loads the cafe tables (Rest_stol) for ActivityCafeTable: LOAD_TABLE returns one list where each
 * hall's name (String) comes before that hall's Table entries, with the open bills (Rest_cheks) and
 * their waiters per table.
 */
public class AsyncTable extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    AsyncAction mAction;
    AsyncListener mListener;

    public AsyncTable(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    public void onDetached() {
        mListener = null;
    }

    public void onAttached(AsyncListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) mListener.showProgress(mAction, true);
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            Connection conn = App.getDatabaseConnection();
            if (conn == null) {
                throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
            }
            // Holds the hall of the previous row; because rows come sorted by hall, each hall's
            // name is added once, right before its first table.
            ArrayList<Object> list = new ArrayList<>();
            String hall = null;
            try (Statement statement = conn.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT S.Ind, S.Nt, S.Hall, COUNT(R.Nc) AS BillQty,"
                         + " GROUP_CONCAT(DISTINCT U.Nt ORDER BY U.Nt SEPARATOR ', ') AS Waiters FROM Rest_stol S"
                         + " LEFT JOIN Rest_cheks R ON R.Stol=S.Ind LEFT JOIN Users U ON U.Ind=R.User"
                         + " GROUP BY S.Ind, S.Nt, S.Hall ORDER BY S.Hall, S.Ind")) {
                while (rs.next()) {
                    // A table with no hall is grouped under the empty string; e.g. rows with halls
                    // null, Terrace, Terrace give "", table, "Terrace", table, table.
                    String tableHall = rs.getString("Hall") == null ? "" : rs.getString("Hall");
                    if (!tableHall.equals(hall)) {
                        hall = tableHall;
                        list.add(hall);
                    }
                    // With no open bill COUNT(R.Nc) is 0 and Waiters is null; the fixed 0 and
                    // empty string fill fields that this query does not read.
                    list.add(Table.create(rs.getLong("Ind"), rs.getString("Nt"), rs.getInt("BillQty"), hall,
                            0, "", rs.getString("Waiters")));
                }
            }
            return new MyAsyncTaskResult(new Object[]{list});
        } catch (Exception e) {
            // A missing connection or an SQL error becomes an exception result for postResult.
            return new MyAsyncTaskResult(e);
        }
    }

    @Override
    protected void onPostExecute(MyAsyncTaskResult result) {
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, result);
        }
    }
}
