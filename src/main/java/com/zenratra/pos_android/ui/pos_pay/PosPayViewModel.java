/*
 * Backs the payment screen for one bill. It loads bill data and the payment-type dialog settings
 * on background threads and publishes loading, success or error states through
 * MutableStateLiveData. The constructor starts a bill load at once. Both loaders check the network
 * first, retry only when the first attempt fails with SQL state 08S01, and post any other failure
 * as an error message.
 */
package com.zenratra.pos_android.ui.pos_pay;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

public class PosPayViewModel extends ViewModel
{
	private User user;
	private BillHeader header;
	MutableStateLiveData<Triple<Boolean, Boolean, Boolean>> showPayTypeDialog;
	MutableStateLiveData<Object[]> billData;
	/**
	 * Only stored and returned here; this class never fills it.
	 */
	List<Triple<Integer, Integer, Double>> fiscalTotalsList;

	public PosPayViewModel(User user, BillHeader header)
	{
		this.user = user;
		this.header = header;
		showPayTypeDialog = new MutableStateLiveData<>();
		billData = new MutableStateLiveData<>();
		posReloadBill();
	}

	public User getUser()
	{
		return user;
	}

	public BillHeader getHeader()
	{
		return header;
	}

	public MutableStateLiveData<Object[]> getBillData()
	{
		return billData;
	}

	public StateLiveData<Triple<Boolean, Boolean, Boolean>> getShowPayTypeDialog()
	{
		return showPayTypeDialog;
	}

	public List<Triple<Integer, Integer, Double>> getFiscalTotalsList()
	{
		return fiscalTotalsList;
	}

	public void setFiscalTotalsList(List<Triple<Integer, Integer, Double>> fiscalTotalsList)
	{
		this.fiscalTotalsList = fiscalTotalsList;
	}

	/**
	 * The header argument, not the field, supplies the bill number and total for the query.
	 */
	public void loadPayTypeDialogConf(BillHeader header)
	{
		if (!Util.isNetworkAvailable(App.getContext()))
		{
			showPayTypeDialog.postError(App.getContext().getString(R.string.no_network_connection));
			return;
		}

		showPayTypeDialog.postLoading();

		new Thread(() -> {
			try
			{
				Connection conn = App.getDatabaseConnection();
				if (conn == null)
				{
					throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
				}
				// Only a failure on attempt zero with state 08S01 leads to a retry. Any other
				// SQLException, or a failure on a later attempt, is rethrown and posted as an
				// error.
				for(int i=0;i<App.NUMBER_OF_REQUEST_TRIES;i++) {
					try(PreparedStatement ps = conn.prepareStatement(
							"SELECT DC.Isdolg, DC.Maxdolg FROM `Andr_int` AS AI " +
									"LEFT JOIN `Discount_cards` AS DC ON DC.Code = AI.Code " +
									"WHERE INSTR(AI.Code, (SELECT Val FROM Conf WHERE Nt='Disc')) = 1 AND AI.Nc=" + header.number());
						 ResultSet rs = ps.executeQuery()) {
						// The third flag is true only when a matching card row exists, its Isdolg
						// is positive and its Maxdolg is below the bill total. For example, with
						// Maxdolg 500 and a total of 650 it is true. When no row exists it is
						// false.
						if (rs.next() && rs.getInt("Isdolg") > 0 && rs.getDouble("Maxdolg") < header.sumTotal()) {
							showPayTypeDialog.postSuccess(Triple.of(true, true, true));
						} else {
							showPayTypeDialog.postSuccess(Triple.of(true, true, false));
						}
					} catch (SQLException e) {
						// 08S01: communication link failure, retry
						if (i == 0 && e.getSQLState()!=null && e.getSQLState().equalsIgnoreCase("08S01")) {
							continue;
						}
						throw e;
					}
					// Stops after the first attempt that completes the query, whatever flags it
					// posted.
					break;
				}
			}
			catch (Exception e)
			{
				showPayTypeDialog.postError(e.getMessage());
			}
		}).start();
	}

	public void posReloadBill()
	{
		if (!Util.isNetworkAvailable(App.getContext()))
		{
			billData.postError(App.getContext().getString(R.string.no_network_connection));
			return;
		}

		billData.postLoading();

		new Thread(() -> {
			try
			{
				Connection conn = App.getDatabaseConnection();
				if (conn == null)
				{
					throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
				}
				for(int i=0;i<App.NUMBER_OF_REQUEST_TRIES;i++) {
					try {
						// The repository returns an array whose first element is the refreshed
						// header. That header replaces the field, so later calls see the updated
						// totals.
						Object[] arr = Repo.getInstance().posLoadBill(conn, user, header);
						header = ((BillHeader)arr[0]);
						billData.postSuccess(arr);
						break;
					} catch (SQLException e) {
						// 08S01: communication link failure, retry
						if (i == 0 && e.getSQLState()!=null && e.getSQLState().equalsIgnoreCase("08S01")) {
							continue;
						}
						throw e;
					}
				}

			}
			catch (Exception e)
			{
				// Covers a missing connection as well as SQL failures; the exception message
				// becomes the error state.
				billData.postError(e.getMessage());
			}
		}).start();
	}

}
