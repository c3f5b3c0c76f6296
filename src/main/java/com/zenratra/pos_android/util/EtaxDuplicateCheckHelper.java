/*
 * Checks whether an e-tax tag, once trimmed, already appears on another item of the current bill
 * or in the Main_etax_hist table, and builds the warning text for the result. checkTag runs the
 * in-bill check at once on the calling thread. It then runs the history query in an AsyncTask and
 * passes a Result to the Callback from onPostExecute. A query failure is stored in the Result
 * instead of being thrown, with the history flag left false.
 */
package com.zenratra.pos_android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class EtaxDuplicateCheckHelper {

    /**
     * Called once per checkTag, from the AsyncTask's onPostExecute.
     */
    public interface Callback {
        void onCompleted(Result result);
    }

    /**
     * A non-null error means the history query failed, so duplicateInHistory is false only because
     * it could not be checked.
     */
    public static final class Result {
        private final String tag;
        private final boolean duplicateInCurrentBill;
        private final boolean duplicateInHistory;
        private final Exception error;

        private Result(String tag, boolean duplicateInCurrentBill, boolean duplicateInHistory, Exception error) {
            this.tag = tag;
            this.duplicateInCurrentBill = duplicateInCurrentBill;
            this.duplicateInHistory = duplicateInHistory;
            this.error = error;
        }

        public String getTag() {
            return tag;
        }

        public boolean isDuplicateInCurrentBill() {
            return duplicateInCurrentBill;
        }

        public boolean isDuplicateInHistory() {
            return duplicateInHistory;
        }

        public Exception getError() {
            return error;
        }

        public boolean hasDuplicates() {
            return duplicateInCurrentBill || duplicateInHistory;
        }
    }

    private EtaxDuplicateCheckHelper() {}

    /**
     * null becomes "" and "  A1 " becomes "A1"; tags on both sides are compared after this step.
     */
    public static String normalizeTag(String tag) {
        return StringUtils.trimToEmpty(tag);
    }

    public static void checkTag(
            Long currentBillNumber,
            Integer kasm,
            List<BillItem> currentItems,
            BillItem currentItem,
            String tag,
            Callback callback) {

        final String normalizedTag = normalizeTag(tag);
        // Worked out before the task starts, so the item list is read at the time of the call.
        final boolean duplicateInCurrentBill = hasDuplicateInCurrentBill(normalizedTag, currentItems, currentItem);

        new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... voids) {
                // An empty tag skips the database; the in-bill flag is then false as well, since
                // the in-bill check returns false for an empty tag.
                if(StringUtils.isEmpty(normalizedTag)) {
                    return new Result(normalizedTag, duplicateInCurrentBill, false, null);
                }

                try {
                    boolean duplicateInHistory = existsInHistory(normalizedTag, currentBillNumber, kasm);
                    return new Result(normalizedTag, duplicateInCurrentBill, duplicateInHistory, null);
                }
                catch (Exception e) {
                    return new Result(normalizedTag, duplicateInCurrentBill, false, e);
                }
            }

            @Override
            protected void onPostExecute(Result result) {
                callback.onCompleted(result);
            }
        }.execute();
    }

    /**
     * The continue question is always added, even when the result has no duplicates; parts are
     * separated by a blank line.
     */
    public static CharSequence buildWarningMessage(Context context, Result result) {
        List<String> messages = new ArrayList<>();

        if(result.isDuplicateInCurrentBill()) {
            messages.add(context.getString(R.string.etax_duplicate_current_bill_warning));
        }

        if(result.isDuplicateInHistory()) {
            messages.add(context.getString(R.string.etax_duplicate_history_warning));
        }

        messages.add(context.getString(R.string.etax_duplicate_continue_question));
        return StringUtils.join(messages, "\n\n");
    }

    private static boolean hasDuplicateInCurrentBill(String tag, List<BillItem> currentItems, BillItem currentItem) {
        // A null item list counts as having no in-bill duplicate.
        if(StringUtils.isEmpty(tag) || currentItems == null) {
            return false;
        }

        for(BillItem item : currentItems) {
            // Items are skipped by identity, so the item being edited is not compared with itself,
            // but an equal separate object is still checked.
            if(item == currentItem || item.tags() == null) {
                continue;
            }

            for(String itemTag : item.tags()) {
                if(StringUtils.equals(tag, normalizeTag(itemTag))) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean existsInHistory(String tag, Long currentBillNumber, Integer kasm) throws Exception {
        Connection con = App.getDatabaseConnection();
        // For bill 15 with kasm 2, the query adds NOT (Ndoc=15 AND Kasm=2), so only that line is
        // excluded. For bill 15 with a null kasm, it adds Ndoc<>15. A null or non-positive bill
        // number searches every row.
        boolean excludeCurrentBill = currentBillNumber != null && currentBillNumber > 0;
        boolean excludeCurrentBillLine = excludeCurrentBill && kasm != null && kasm > 0;

        StringBuilder sql = new StringBuilder("SELECT 1 FROM `Main_etax_hist` WHERE `Etax`=?");

        if(excludeCurrentBill) {
            if(excludeCurrentBillLine) {
                sql.append(" AND NOT (`Ndoc`=? AND `Kasm`=?)");
            }
            else {
                sql.append(" AND `Ndoc`<>?");
            }
        }

        sql.append(" LIMIT 1");

        // Parameter indexes follow the order in which the clauses were appended above.
        try(PreparedStatement ps = con.prepareStatement(sql.toString())) {
            ps.setString(1, tag);

            if(excludeCurrentBill) {
                ps.setLong(2, currentBillNumber);

                if(excludeCurrentBillLine) {
                    ps.setInt(3, kasm);
                }
            }

            try(ResultSet rs = ps.executeQuery()) {
                // With LIMIT 1, a single row is enough to report true.
                return rs.next();
            }
        }
    }
}
