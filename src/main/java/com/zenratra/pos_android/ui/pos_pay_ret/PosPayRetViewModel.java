/*
 * Loads the bill shown on a pay/return screen and publishes it, or an error, through a state
 * LiveData, while holding the user and the current bill header. The constructor creates both
 * LiveData objects and then starts a reload at once. posReloadBill checks the network on the
 * calling thread and posts loading. It then opens a database connection on a new thread and calls
 * Repo.posLoadBill with the user and header. On success it overwrites element 2 of the returned
 * array with a fixed triple, adopts element 0 as the new header and posts the array; any exception
 * posts its message instead.
 */
package com.zenratra.pos_android.ui.pos_pay_ret;

import androidx.lifecycle.ViewModel;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.async.Repo;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.state.MutableStateLiveData;
import com.zenratra.pos_android.state.StateLiveData;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

public class PosPayRetViewModel extends ViewModel {

    private User mUser;
    private BillHeader mHeader;

    MutableStateLiveData<Object[]> billData;
    MutableStateLiveData<Triple<Boolean, Boolean, Boolean>> showPayTypeDialog;

    List<Triple<Integer, Integer, Double>> fiscalTotalsList;

    public PosPayRetViewModel(User user, BillHeader header) {
        this.mUser = user;
        this.mHeader = header;
        showPayTypeDialog = new MutableStateLiveData<>();
        billData = new MutableStateLiveData<>();
        // Must come after both LiveData fields are created, because the reload posts to billData
        // straight away.
        posReloadBill();
    }

    public User getUser() { return mUser; }

    public BillHeader getHeader() {
        return mHeader;
    }

    public MutableStateLiveData<Object[]> getBillData() {
        return billData;
    }

    public StateLiveData<Triple<Boolean, Boolean, Boolean>> getShowPayTypeDialog() {
        return showPayTypeDialog;
    }

    public List<Triple<Integer, Integer, Double>> getFiscalTotalsList() {
        return fiscalTotalsList;
    }

    public void setFiscalTotalsList(List<Triple<Integer, Integer, Double>> fiscalTotalsList) {
        this.fiscalTotalsList = fiscalTotalsList;
    }

    public void loadPayTypeDialogConf(BillHeader header) {
        showPayTypeDialog.setSuccess(Triple.of(true, true, false));
    }

    public void posReloadBill() {

        // With no network, only an error is posted and no thread is started.
        if(!Util.isNetworkAvailable(App.getContext())) {
            billData.postError(App.getContext().getString(R.string.no_network_connection));
            return;
        }

        billData.postLoading();

        new Thread(() -> {

            try {

                Connection con = App.getDatabaseConnection();

                if(con == null) {
                    throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
                }

                // Only the first attempt can be retried, and only for SQL state 08S01; any other
                // SQLException, or one on a later attempt, falls through to the outer catch and
                // becomes an error post.
                for(int i = 0; i < App.NUMBER_OF_REQUEST_TRIES; i++) {

                    try {

                        Object[] data = Repo.getInstance().posLoadBill(con, mUser, mHeader);
                        // Sets the same (true, true, false) triple that loadPayTypeDialogConf
                        // posts.
                        data[2] = Triple.of(true, true, false);
                        // Later reloads use the header returned by this load, not the one passed
                        // to the constructor.
                        mHeader = (BillHeader) data[0];
                        billData.postSuccess(data);
                        return;
                    }
                    catch (SQLException se) {

                        // 08S01 (communication link failure): retry
                        if(i == 0 && se.getSQLState() != null && se.getSQLState().equalsIgnoreCase("08S01")) {}
                        else {
                            throw se;
                        }
                    }
                }
            }
            catch (Exception e) { billData.postError(e.getMessage()); }

        }).start();
    }
}
