/*
 * Loads point-of-sale records over a JDBC connection that the caller supplies, through one lazily
 * created shared instance. check_liqpay reads one payment-history status by order id. posLoadBill
 * builds a stored bill from queries run in turn on the same connection: its lines, its header, a
 * discount recomputed from the lines, optional per-line tax tags and credit rights from a linked
 * discount card. Results come back as positional Object arrays, so callers cast each slot by
 * index, and the connection is left open.
 */
package com.zenratra.pos_android.async;

import androidx.annotation.NonNull;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.DiscountHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Triple;

public class Repo {
	private static Repo repo;

	@NonNull
	public static Repo getInstance() {
		if (repo == null) {
			repo = new Repo();
		}
		return repo;
	}

	private Repo() {
	}

	@SuppressWarnings("SameReturnValue")
	@NonNull
	public Object[] check_liqpay(@NonNull Connection connection, @NonNull String orderId) throws Exception {

		final String sql = "SELECT `status`, `order_id`, `Dat` FROM `Liqpay_hist` WHERE `order_id`=?";
		String status;
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setString(1, orderId);
			try (ResultSet rs = preparedStatement.executeQuery()) {
				// Only the first matching row is read. No row ends the call with an exception
				// carrying the localized load-failure text, so a returned array always holds the
				// status read from a row.
				if (rs != null && rs.next()) {
					status = rs.getString("status");
				}
				else {
					throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
				}
			}
		}

		return new Object[]{status};
	}

	@NonNull
	public Object[] posLoadBill(@NonNull Connection connection,
								@NonNull User user,
								@NonNull BillHeader bill) throws Exception {
		ArrayList<BillItem> items = new ArrayList<>();
		String Ngod = new SimpleDateFormat("yyyy", Locale.US).format(new Date());

		double total = 0;
		double discount = 0;

		// With the user's etax flag off the column is still selected as a constant 0, so the
		// isEtaxCol read below works for both query shapes and every item gets isEtax false.
		String etax = user.isEtax()
				? ",`Main_etax`.Isetax AS isEtaxCol"
				: ",0 AS isEtaxCol";

		String sql = "SELECT A.`Ind`, A.`Code`, A.`Nt`, A.`Price`, " +
				"CAST(A.`Quant` AS DECIMAL(10, 3)) AS Quant1, A.`Ei`,  M.`C2`" + etax +
				" FROM `Andr_int` AS A LEFT JOIN `Main` AS M ON M.`Code`=A.`Code`" +
				(user.isEtax() ? " LEFT JOIN `Main_etax` ON Main_etax.Code=A.Code" : "") +
				" WHERE A.`Nc`=" + bill.number();

		try (Statement statement1 = connection.createStatement();
			 ResultSet resultSet1 = statement1.executeQuery(sql)) {
			while (resultSet1.next()) {
				long ind = resultSet1.getLong("Ind");
				String code = resultSet1.getString("Code");
				String nt = resultSet1.getString("Nt");
				double price = resultSet1.getDouble("Price");
				double quant = resultSet1.getDouble("Quant1");
				int ei = resultSet1.getInt("Ei");
				int c2 = resultSet1.getInt("M.C2");
				boolean isEtax = BooleanUtils.toBoolean(resultSet1.getString("isEtaxCol"));

				BillItem item = BillItem.create(
						ind, code, nt, ei, false, 0, false,
						null, price, quant, bill.number(), 0, c2, 0, isEtax);
				items.add(item);
				// total sums item quantities, not prices: lines of 1.5 and 2 give 3.5, which goes
				// to BillHeader.create as its fifth argument.
				total += item.qty();
			}
		}

		// If Cheks has no row for this number, the caller's header is returned unchanged and
		// discount stays 0.
		BillHeader newBill = bill;
		String sql1 = "SELECT `Sum`, `Dat`, `NcReturn`, `Discount` " +
				"FROM `Cheks` " +
				"WHERE `Nc`=" + bill.number();

		try (Statement statement = connection.createStatement();
			 ResultSet resultSet = statement.executeQuery(sql1)) {
			if (resultSet.next()) {
				newBill = BillHeader.create(
						bill.number(), 0, null, 0, total,
						resultSet.getDouble("Sum"),
						resultSet.getDate("Dat"),
						resultSet.getLong("NcReturn"));
				discount = resultSet.getDouble("Discount");
			}
		}

		final double currentRowsDiscount = loadCurrentRowsDiscount(connection, newBill.number());
		// Prefers the discount recomputed from the lines. With a stored 5.00 and lines giving 0,
		// the gap of 5 makes 0 win, and lines giving 3.20 win because they exceed 0.004. The
		// stored value survives only when the recomputed one is at most 0.004 and within 0.004 of
		// it.
		if (currentRowsDiscount > 0.004
				|| Math.abs(currentRowsDiscount - discount) > 0.004) {
			discount = currentRowsDiscount;
		}

		if (user.isEtax()) {
			String sql_select = "SELECT `Code`, `Etax` FROM `Main_etax_hist`" + " WHERE `Kasm`=" + user.kasm() + " AND " + "`Ndoc`="
					+ newBill.number();
			try (Statement statement = connection.createStatement();
				 ResultSet resultSet = statement.executeQuery(sql_select)) {
				// Each history row attaches its Etax string to the first etax item with the same
				// code. Because of the break, a second item with that code is tagged only by
				// another history row.
				while (resultSet.next()) {
					String Code = resultSet.getString("Code");
					String Etax = resultSet.getString("Etax");
					for (BillItem item : items) {
						if (item.isEtax() && Code.equals(item.code())) {
							item.tags().add(Etax);
							break;
						}
					}
				}
			}
		}

		// Payment on credit is only allowed with a discount card whose debt limit covers the bill
		Triple<Boolean, Boolean, Boolean> rights = Triple.of(true, true, false);
		boolean isClubPayAllow = false;
		// Takes one card linked to the bill, either recorded in Cheks_cli or present as a bill
		// line whose code starts with the Conf value named Disc.
		try (PreparedStatement preparedStatement = connection.prepareStatement(
				"SELECT DC.Isdolg, DC.Maxdolg FROM `Discount_cards` AS DC " +
						"WHERE DC.Code IN (" +
						"SELECT `Card` FROM `Cheks_cli` WHERE `Cnc`=" + newBill.number() + " " +
							"UNION " +
							"SELECT AI.`Code` FROM `Andr_int` AS AI WHERE INSTR(AI.`Code`, (SELECT Val FROM Conf WHERE Nt='Disc')) = 1 AND AI.`Nc`="
							+ newBill.number() +
						") " +
						"LIMIT 1")) {
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.next()) {
					isClubPayAllow = true;
					// Any card found enables club pay. The third right also needs Isdolg 0 and a
					// limit of at least the bill total, e.g. Maxdolg 1000 against sumTotal 750.
					if (resultSet.getInt("Isdolg") == 0 && resultSet.getDouble("Maxdolg") >= newBill.sumTotal()) {
						rights = Triple.of(true, true, true);
					}
				}
			}

			if (!isClubPayAllow) {
				rights = Triple.of(true, true, false);
			}
		}

		// Slot order is fixed: header, items, rights, club-pay flag, discount.
		return new Object[]{newBill, items, rights, isClubPayAllow, discount};
	}

	private double loadCurrentRowsDiscount(@NonNull Connection connection, long billNumber) throws Exception {
		// Discount is the list-price total minus the charged total over the lines, e.g. Sprice 10,
		// Price 8, Quant 2 gives 4. IFNULL turns a bill with no lines into 0 before clampMoney.
		try (PreparedStatement preparedStatement = connection.prepareStatement(
				"SELECT IFNULL(SUM(`Sprice`*`Quant`) - SUM(`Price`*`Quant`), 0) AS Discount FROM `Andr_int` WHERE `Nc`=?")) {
			preparedStatement.setLong(1, billNumber);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.next()) {
					return DiscountHelper.clampMoney(resultSet.getDouble("Discount"));
				}
			}
		}
		return 0;
	}
}
