/*
 * Runs the connection setup off the main thread and reports the outcome through postResult to
 * whichever AsyncListener is attached when it ends. A screen can detach and reattach while it
 * runs, and the spinner is hidden and shown to match.
 */
package com.zenratra.pos_android.async;

import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.registration.RegistrationClient;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

/**
 * Stores the database connection of this device: with a login and password the one that the
 * registration service gives for them, with (null, null) the demo connection. The result is
 * EmptyResult, or an exception result.
 */
public class AsyncInitPrefs extends AsyncTask<String, Integer, MyAsyncTaskResult> {

    AsyncAction mAction;
    AsyncListener mListener;

    public AsyncInitPrefs(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }

    /**
     * Hides the departing screen's spinner before forgetting it, so a result arriving with no
     * screen attached is dropped.
     */
    public void onDetached() {
        if (mListener != null) {
            mListener.showProgress(mAction, false);
        }
        mListener = null;
    }

    public void onAttached(AsyncListener listener) {
        mListener = listener;
        if (mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }

    @Override
    protected MyAsyncTaskResult doInBackground(String... params) {
        try {
            String login = params[0];
            String pass = params[1];
            // Only when both values are null is the demo database chosen; any other pair, even
            // with one null, goes to the registration service.
            if (login == null && pass == null) {
                App.setDatabaseConnection(null, null, null, App.DEMO_DB_URL, App.DEMO_DB_USER, App.DEMO_DB_PASS,
                        App.DEMO_CLIENT_TYPE, App.DEMO_STAT_LOGIN, App.DEMO_STAT_PASS, App.DEMO_DB_DB);
            } else {
                RegistrationClient.Result r = RegistrationClient.resolve(login, pass);
                // The mail the service returns is stored, not the login typed in, while the typed
                // password is stored as given.
                App.setDatabaseConnection(r.mail, pass, r.clientDetails, r.buildJdbcUrl(), r.databaseUser,
                        r.databasePassword, r.clientType, r.statLogin, r.statPassword, r.database);
            }
            return new MyAsyncTaskResult<>(MyAsyncTaskResult.EmptyResult);
        } catch (Exception ex) {
            // Failures from resolve or from storing come back as a result, not thrown, so the
            // screen receives them in postResult.
            return new MyAsyncTaskResult<>(ex);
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
