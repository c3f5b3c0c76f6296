package com.zenratra.pos_android.async;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKPAY;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.prro.checkbox.CheckboxPrroClient;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings( { "unchecked", "rawtypes" } )
public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult>{

	AsyncListener mListener;

	private static class FiscalPrintData {
		BillHeader header;
		ArrayList<BillItem> items;
		PayType payType;
		HashMap<String, String> addValues;
	}

	private static final class CheckboxReceiptReference {
		final PrroConf conf;
		final String fiscalCode;

		CheckboxReceiptReference(PrroConf conf, String fiscalCode) {
			this.conf = conf;
			this.fiscalCode = fiscalCode;
		}
	}

	// Finds which Checkbox register issued a bill and under which fiscal code. billNum may be a
	// fiscal code or a numeric local bill number. Returns null when the user has no register
	// configs or nothing matches.
	private CheckboxReceiptReference resolveCheckboxReceiptReference(Connection conn, User u, String billNum, Integer reqPrroNum) throws SQLException {
		if (u == null || u.prroConfList() == null || u.prroConfList().isEmpty())
			return null;
		long nc = NumberUtils.toLong(billNum, -1);

		// The `?>0` guard turns off the `Nc` match when billNum is not numeric (nc is -1). With
		// DESC order, the newest matching row is tried first.
		try (PreparedStatement ps = conn.prepareStatement("SELECT `Nprro`, `OrderTaxNum` FROM `Fiscal` WHERE `OrderTaxNum`=? OR (`Nc`=? AND ?>0) ORDER BY `Dat` DESC")) {
			ps.setString(1, billNum);
			ps.setLong(2, nc);
			ps.setLong(3, nc);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// `Nprro` is 1-based and the config list is 0-based. Rows pointing past the
					// list are skipped.
					int prroIdx = rs.getInt("Nprro") - 1;
					if (prroIdx < 0 || prroIdx >= u.prroConfList().size())
						continue;
					// A requested register only narrows the search when it is 0 or 1. Other values
					// let any register match.
					if (reqPrroNum != null && reqPrroNum >= 0 && reqPrroNum <= 1 && reqPrroNum != prroIdx)
						continue;

					PrroConf conf = u.prroConfList().get(prroIdx);
					if (!conf.isCheckbox())
						continue;

					// A row with a blank `OrderTaxNum` falls back to the billNum given.
					String fiscalCode = StringUtils.defaultIfBlank(rs.getString("OrderTaxNum"), billNum);
					if (StringUtils.isNotBlank(fiscalCode))
						return new CheckboxReceiptReference(conf, fiscalCode);
				}
			}
		}

		// With no matching row, a non-numeric billNum is itself taken as the fiscal code, but only
		// for a requested Checkbox register.
		if (reqPrroNum != null && reqPrroNum >= 0 && reqPrroNum < u.prroConfList().size()) {
			PrroConf conf = u.prroConfList().get(reqPrroNum);
			if (conf.isCheckbox() && StringUtils.isNotBlank(billNum) && nc < 0)
				return new CheckboxReceiptReference(conf, billNum);
		}

		return null;
	}

	private CheckboxPrroClient checkboxClient(PrroConf conf) {
		CheckboxPrroClient.Settings settings = new CheckboxPrroClient.Settings();
		settings.licenseKey = conf.checkboxLicenseKey;
		settings.authMode = conf.checkboxAuthMode;
		settings.login = conf.checkboxLogin;
		settings.password = conf.checkboxPassword;
		settings.pin = conf.checkboxPin;
		return new CheckboxPrroClient(settings);
	}

	private void applyCheckboxVerification(PrroConf conf, CheckboxPrroClient.VerificationResult verification) {
		if (verification == null)
			return;

		// Verified values replace local config fields only when non-blank, so a partial answer
		// keeps the old fields.
		conf.orgName = StringUtils.defaultIfBlank(verification.organizationTitle, conf.orgName);
		conf.tin = StringUtils.defaultIfBlank(verification.organizationEdrpou, conf.tin);
		conf.pointName = StringUtils.defaultIfBlank(verification.registerTitle, conf.pointName);
		conf.pointAddress = StringUtils.defaultIfBlank(verification.registerAddress, conf.pointAddress);
		conf.cashDeskNum = StringUtils.defaultIfBlank(verification.registerNumber, conf.cashDeskNum);
		conf.cashRegNum = StringUtils.defaultIfBlank(verification.registerFiscalNumber, conf.cashRegNum);
		conf.cashier = StringUtils.defaultIfBlank(verification.cashierName, conf.cashier);
	}

	private void preflightPendingCheckboxSlots(Connection conn, User u, long nc) throws Exception {
		Set<Integer> slots = new HashSet<>();
		// Only register slots 1 and 2 of this bill are checked.
		try (PreparedStatement slotsSt = conn.prepareStatement("SELECT DISTINCT `Nprro` FROM `Fiscal` WHERE `Nc`=? AND `Nprro` IN (1,2)")) {
			slotsSt.setLong(1, nc);
			try (ResultSet slotsRs = slotsSt.executeQuery()) {
				while (slotsRs.next())
					slots.add(slotsRs.getInt(1));
			}
		}

		for (Integer slotNum : slots) {
			int prroIdx = slotNum - 1;
			// A slot used by the bill but missing from the user's config list stops the whole run.
			if (prroIdx < 0 || u.prroConfList() == null || prroIdx >= u.prroConfList().size())
				throw new MyCustomException(mListener.getContext().getString(R.string.not_all_prro_params_set));

			PrroConf conf = u.prroConfList().get(prroIdx);
			if (!conf.isCheckbox())
				continue;

			String cfgErr = PrroHelper.getPrroConfigError(getSafeContext(), conf, true);
			if (cfgErr != null)
				throw new MyCustomException(cfgErr);

			CheckboxPrroClient client = checkboxClient(conf);
			// Verification runs before the shift is opened, and refreshes conf fields used later
			// on the receipt.
			applyCheckboxVerification(conf, client.verify());
			client.ensureShiftOpened();
		}
	}

	private MyAsyncTaskResult sendCheckboxCheck(Connection conn, User u, int prroIdx, BillHeader header, PayType payType, boolean isSaleReturn, HashMap<String, String> addValues) {
		Exception ex = null;
		String cashRegNum = null;

		try {
			PrroConf conf = u.prroConfList().get(prroIdx);
			CheckboxPrroClient.ReceiptRequest request = new CheckboxPrroClient.ReceiptRequest();
			request.cashierName = conf.cashier;
			request.localCheckNumber = String.valueOf(header.number());
			request.rounding = false;
			// The id depends only on database, kasm, current year, bill number, target register
			// and sale/return. Resending the same bill in the same year gives the same id.
			request.id = CheckboxPrroClient.deterministicReceiptId(String.format(Locale.US,
					"arm20-checkbox-receipt-v1|%s|%d|%s|%d|%d|%s",
					StringUtils.defaultString(App.DB_DB), u.kasm(), (new SimpleDateFormat("yyyy", Locale.US)).format(new Date()),
					header.number(), getTargetPrroNumber(prroIdx), isSaleReturn ? "return" : "sale"));

			if (isSaleReturn)
				request.relatedFiscalCode = loadReturnOrderTaxNum(conn, header, prroIdx);

			Set<String> excise = new HashSet<>();
			double totalAmount = 0;
			try (PreparedStatement itemSt = conn.prepareStatement("SELECT F.`Code`, F.`Nt`, F.`Ei`, F.`Quant`, F.`Sprice`, F.`Price`, F.`C2`, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED FROM `Fiscal` AS F LEFT JOIN `Codes_to_codes` AS Ukt ON Ukt.Parent=F.Code AND Ukt.Uktzed=1 WHERE F.`Nc`=? AND " + buildPrroFilterCondition(prroIdx, "F."))) {
				itemSt.setLong(1, header.number());

				try (ResultSet itemRs = itemSt.executeQuery()) {
					while (itemRs.next()) {
						double qty = Math.abs(itemRs.getDouble("Quant"));
						double price = Math.abs(itemRs.getDouble("Price"));
						double priceUse = Math.abs(itemRs.getDouble("Sprice"));
						// The selling price is used only when it is non-zero and not below
						// `Price`. Otherwise `Price` is used, so the unit price is never below
						// `Price`.
						if (priceUse <= 0.0001 || priceUse < price) priceUse = price;

						// Quantity goes in thousandths, e.g. 1.5 becomes 1500. Anything rounding
						// to 0 is rejected.
						long qtyThousandths = Math.round(qty * 1000.0);
						long lineTotal = moneyToCents(round(qty * price, 2));
						if (qtyThousandths <= 0 || lineTotal < 0)
							throw new MyCustomException("Некоректна кількість або сума позиції Checkbox.");

						CheckboxPrroClient.ReceiptItem receiptItem = new CheckboxPrroClient.ReceiptItem();
						receiptItem.code = StringUtils.defaultIfBlank(itemRs.getString("Code"), "0");
						receiptItem.name = StringUtils.defaultIfBlank(itemRs.getString("Nt"), receiptItem.code);
						receiptItem.uktzed = normalizeUktzedCode(itemRs.getString("UKTZED"));
						receiptItem.quantityThousandths = qtyThousandths;
						receiptItem.priceCents = moneyToCents(priceUse);
						receiptItem.totalCents = lineTotal;
						receiptItem.isReturn = isSaleReturn;
						addCheckboxTaxes(receiptItem, itemRs.getInt("C2"), conf);

						// Excise barcodes are loaded once per item code. A later line with the
						// same code gets none.
						if (excise.add(receiptItem.code)) {
							try (PreparedStatement exciseSt = conn.prepareStatement("SELECT `Etax` FROM `Main_etax_hist` WHERE `Ndoc`=? AND `Code`=? ORDER BY `Ind`")) {
								exciseSt.setLong(1, header.number());
								exciseSt.setString(2, receiptItem.code);
								try (ResultSet exciseRs = exciseSt.executeQuery()) {
									while (exciseRs.next()) {
										String barcode = StringUtils.trimToNull(exciseRs.getString("Etax"));
										if (barcode != null)
											receiptItem.exciseBarcodes.add(barcode);
									}
								}
							} catch (Exception eex) {
								throw new MyCustomException("Ошибка чтения в таблицу `Main_etax_hist`");
							}
						}

						request.items.add(receiptItem);
						totalAmount += centsToMoney(lineTotal);
					}
				}
			}

			if (request.items.isEmpty())
				throw new MyCustomException("Не знайдено позицій для фіскалізації.");

			// Zero payments are dropped. Any non-zero form counts as cashless, and forms 2 and 3
			// swap codes (2→3, 3→2). Everything else becomes 1.
			for (CHECKPAY pay : buildPaymentFormsData(conn, header.number(), payType, totalAmount, header.sumTotal(), isSaleReturn, addValues).payments) {
				long valueCents = moneyToCents(Math.abs(pay.SUM));
				if (valueCents == 0)
					continue;
				CheckboxPrroClient.ReceiptPayment payment = new CheckboxPrroClient.ReceiptPayment();
				payment.valueCents = valueCents;
				payment.label = pay.PAYFORMNM;
				payment.cashless = pay.PAYFORMCD != 0;
				payment.code = pay.PAYFORMCD == 2 ? 3 : (pay.PAYFORMCD == 3 ? 2 : 1);
				request.payments.add(payment);
			}

			// Runs after the payments are filled in, since it balances items against them.
			alignCheckboxItemTotals(request);

			CheckboxPrroClient client = checkboxClient(conf);
			CheckboxPrroClient.ReceiptResult receipt = client.createReceipt(request);
			Date orderDateTime = parseCheckboxDate(receipt.fiscalDate);
			Ticket ticket = checkboxTicket(receipt, orderDateTime);
			// An existing configured register number wins over the serial returned, and is stored
			// back into conf.
			cashRegNum = StringUtils.defaultIfBlank(conf.cashRegNum, receipt.serial);
			conf.cashRegNum = cashRegNum;

			try (PreparedStatement ust = conn.prepareStatement("UPDATE `Fiscal` SET `OrderTaxNum`=?, `OrderDateTime`=?, `CashRegNum`=? WHERE `Nc`=? AND " + buildPrroFilterCondition(prroIdx, ""))) {
				ust.setString(1, ticket.ORDERTAXNUM);
				ust.setTimestamp(2, new Timestamp(orderDateTime.getTime()));
				ust.setString(3, cashRegNum);
				ust.setLong(4, header.number());
				if (ust.executeUpdate() == 0)
					throw new MyCustomException("Ошибка записи в таблицу `Fiscal`");
			}

			enrichAdditionalPrintValuesWithBonusInfo(conn, u, header.number(), prroIdx, isSaleReturn, addValues);
			FiscalPrintData printData = loadFiscalPrintData(conn, u, String.valueOf(header.number()), prroIdx, addValues);
			cacheFiscalPrintExtras(ticket.ORDERTAXNUM, printData.addValues);

			CharSequence customPreview = StringUtils.isNotBlank(receipt.text) ? receipt.text : PrintHelper.buildCheckPreview(mListener.getContext(), conn, u, printData.header, printData.items, payType, TPL_TYPE.FISCAL_CHECK, printData.addValues);
			Bundle extras = new Bundle();
			extras.putString("provider", "checkbox");
			extras.putString("tax_url", receipt.taxUrl);
			extras.putString("receipt_text", receipt.text);
			extras.putString("cash_reg_num", cashRegNum);
			extras.putString("receipt_id", receipt.id);

			String customTitle = "Checkbox: " + ticket.ORDERTAXNUM;
			User_log(isSaleReturn ? "Возврат ПРРО Checkbox" : "Продажа ПРРО Checkbox", "", ticket.ORDERTAXNUM, String.valueOf(u.id()), conn);
			// Result layout: {error, ticket, title, preview, extras}. On failure only the error
			// slot is set.
			return new MyAsyncTaskResult<>(new Object[]{null, ticket, customTitle, customPreview, extras});
		} catch (Exception eex) {
			ex = eex;
		}

		return new MyAsyncTaskResult<>(new Object[]{ex, null, null, null, null});
	}

	private void addCheckboxTaxes(CheckboxPrroClient.ReceiptItem item, int c2, PrroConf conf) {
		// Codes 4..6 map to 1..3 and 0 counts as 1. Code 1 adds tax A, 2 adds A and B, 3 adds B.
		int yn = c2 >= 4 && c2 <= 6 ? c2 - 3 : c2;
		if (yn == 0)
			yn = 1;
		if ((yn == 1 || yn == 2) && StringUtils.isNotBlank(conf.checkboxTaxA))
			item.taxes.add(conf.checkboxTaxA);
		if ((yn == 2 || yn == 3) && StringUtils.isNotBlank(conf.checkboxTaxB))
			item.taxes.add(conf.checkboxTaxB);
	}

	// Makes item totals sum exactly to the payments. An excess is taken from the last items
	// backwards, and a shortfall is added to the last item. E.g. items 1000+500 with payments 1600
	// make the last item 600.
	private void alignCheckboxItemTotals(CheckboxPrroClient.ReceiptRequest request) throws MyCustomException {
		long itemsTotal = 0;
		for (CheckboxPrroClient.ReceiptItem item : request.items)
			itemsTotal += item.totalCents;

		long paymentsTotal = 0;
		for (CheckboxPrroClient.ReceiptPayment payment : request.payments)
			paymentsTotal += payment.valueCents;

		// At least one positive payment is required.
		if (paymentsTotal <= 0)
			throw new MyCustomException("Не визначено оплату для чека Checkbox.");

		long diff = itemsTotal - paymentsTotal;
		if (diff > 0) {
			for (int i = request.items.size() - 1; i >= 0 && diff > 0; i--) {
				CheckboxPrroClient.ReceiptItem item = request.items.get(i);
				long adjust = Math.min(item.totalCents, diff);
				item.totalCents -= adjust;
				diff -= adjust;
			}
			if (diff != 0)
				throw new MyCustomException("Не вдалося розподілити знижку Checkbox у копійках.");
		} else if (diff < 0) {
			request.items.get(request.items.size() - 1).totalCents += -diff;
		}

		// The unit price is raised so price × quantity covers the adjusted total. E.g. 500 cents ×
		// 1000 thousandths = 500 < 600 gives price 600.
		for (CheckboxPrroClient.ReceiptItem item : request.items) {
			long calcTotal = Math.round(item.priceCents * item.quantityThousandths / 1000.0);
			if (calcTotal < item.totalCents && item.quantityThousandths > 0)
				item.priceCents = (long) Math.ceil(item.totalCents * 1000.0 / item.quantityThousandths);
		}
	}

}
