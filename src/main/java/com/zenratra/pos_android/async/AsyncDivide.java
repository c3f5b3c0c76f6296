/*
 * Splits a cafe bill inside one database transaction. It first brings the original bill's items in
 * line with the edited list by deleting or updating them. It then creates a new bill on the same
 * table and inserts the items chosen for it. Row changes go through AsyncCafe helpers on the
 * shared connection. On a link failure the whole attempt is rolled back and retried on a new
 * connection.
 */
package com.zenratra.pos_android.async;

import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Table;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Has the same listener attach and detach behaviour as the other async tasks: a result is
 * delivered only while a listener is attached.
 */
public class AsyncDivide extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    AsyncAction mAction;
    AsyncListener mListener;
    boolean isOnline;

    public AsyncDivide(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener  = listener;
    }

    protected void onPreExecute() {

        isOnline = mListener != null && Util.isOnline(mListener.getContext());

        if (isOnline) {
            mListener.showProgress (mAction, true);
        }
    }

    public void onDetached() {
        if (mListener != null) {
            mListener.showProgress (mAction, false);
        }
        mListener = null;
    }

    /**
     * Ignores a listener other than the current one, so a newer attachment survives.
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

    /**
     * Runs each attempt with auto-commit off. doWork commits only when it finishes, and any
     * exception rolls back every item change and the new bill together.
     */
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            if (!isOnline) {
                throw new MyCustomException (App.getContext().getString(R.string.no_internet_connection));
            }
            Connection con = App.getDatabaseConnection();
            if (con != null) {
                int retryCount = 0;
                // retry once when the connection link has failed
                while (retryCount < App.NUMBER_OF_REQUEST_TRIES) {
                    try {
                        con.setAutoCommit(false);
                        try {
                            MyAsyncTaskResult result = doWork (con, params);
                            con.commit();
                            return result;
                        } catch (Exception ex) {
                            try {
                                con.rollback();
                            } catch (SQLException ignored) {
                            }
                            // The original exception is rethrown after rollback, and rollback
                            // errors are swallowed so they do not hide it.
                            throw ex;
                        } finally {
                            try {
                                // Restored even on failure, because the connection is shared
                                // through App and other code expects auto-commit.
                                con.setAutoCommit(true);
                            } catch (SQLException ignored) {
                            }
                        }
                    } catch (SQLException ex) {
                        if (ex.getSQLState() == null || !ex.getSQLState().equalsIgnoreCase("08S01")) {
                            throw ex;
                        }
                        retryCount = retryCount + 1;
                        // A fresh connection replaces the broken one before the retry; if none is
                        // available the loop ends with the unable-to-connect error.
                        con = App.getDatabaseConnection();
                        if (con == null) {
                            break;
                        }
                    }
                }
                throw new Exception (App.getContext().getString(R.string.unable_to_connect_to_database));
            } else {
                throw new Exception (App.getContext().getString(R.string.unable_to_connect_to_database));
            }
        } catch (Exception ex) {
            return new MyAsyncTaskResult<Object>(ex);
        }
    }

    /**
     * Expects params {User, BillHeader, initial items, edited items kept on the bill, items for
     * the new bill}. For example, with initial items A qty 2 and B qty 1, edited items A qty 1,
     * and new items A qty 1 and B qty 1: A is updated to 1, B is deleted, and a new bill receives
     * A 1 and B 1.
     */
    private MyAsyncTaskResult doWork(Connection connection, Object... params) throws Exception {
        switch (mAction) {
            case DIVIDE_BILL:

                //params are [user][bill][initialBillItems][billItems][newBillItems]
                User user = (User)params[0];
                BillHeader bill = (BillHeader)params[1];

                ArrayList<BillItem> initialBillItems = (ArrayList<BillItem>)params[2];
                ArrayList<BillItem>  billItems = (ArrayList<BillItem>)params[3];
                ArrayList<BillItem>  newBillItems = (ArrayList<BillItem>)params[4];
                // для каждого из первоначальных items находим или удаляем или меняем

                for (int i=0; i<initialBillItems.size();i++) {

                    // Items are matched by code; items only in the edited list and not in the
                    // initial list are ignored here.
                    BillItem newItem = getItemByCode(billItems, initialBillItems.get(i).code());
                    if (newItem == null){
                        AsyncCafe.deleteItem(mListener, connection,bill,initialBillItems.get(i));
                    }else{
                        // An item is updated only when its quantity or price differs; unchanged
                        // items issue no SQL.
                        if (newItem.qty()!=initialBillItems.get(i).qty() || newItem.price()!=initialBillItems.get(i).price()) {
                            AsyncCafe.updateItem(mListener, connection, bill, initialBillItems.get(i), newItem.qty(), newItem.price());
                        }
                    }
                }

                //вот в этом месте создать новый счет с отмеченными для него позициями

                Table table = Table.create(bill.tableNumber(), bill.tableName(), 0, "", 0, "", "");
                // The original bill is adjusted before the new bill is created; a failure while
                // inserting rolls back the caller's transaction, restoring the original.
                BillHeader billToCopy = AsyncCafe.insertNewBill(mListener, connection, user, table);

                //добавить строки в новый счет
                for (int i=0; i<newBillItems.size();i++){
                    // Each item is inserted with its own quantity and price into the bill returned
                    // by insertNewBill.
                    AsyncCafe.insertItem(mListener, connection,billToCopy,newBillItems.get(i),newBillItems.get(i).qty(),newBillItems.get(i).price());
                }

                return new MyAsyncTaskResult<Object>(MyAsyncTaskResult.EmptyResult);

            default:
                throw new Exception (App.getContext().getString(R.string.unsupported_async_action));
        }
    }

    /**
     * Returns the first item whose code equals the given code, or null. The given code must not be
     * null, and among duplicate codes only the first is seen.
     */
    private BillItem getItemByCode (ArrayList<BillItem> billItems, String code) {
        for (int i=0; i<billItems.size();i++){
            if(code.equals(billItems.get(i).code())) return billItems.get(i);
        }
        return null;
    }

    /**
     * Clears progress before posting so the listener sees the task finished when it handles the
     * result.
     */
    protected void onPostExecute(MyAsyncTaskResult result) {

        if (mListener != null) {
            mListener.showProgress (mAction, false);
            mListener.postResult (mAction, result);
        }
    }
}
