/*
 * Hosts the booking screens: it creates or reuses the shared BookingViewModel and puts either the
 * map fragment or the list fragment into the container, depending on screen orientation. It also
 * opens the table-booking and settings dialogs on request. Each dialog opens under a fixed tag,
 * and any dialog already shown under that tag is dismissed first, so at most one of each kind
 * stays on screen.
 */
package com.zenratra.booking;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenratra.booking.data.Table;
import com.zenratra.booking.ui.BookingFragmentList;
import com.zenratra.booking.ui.BookingFragmentMap;
import com.zenratra.booking.ui.BookingSettingsDialog;
import com.zenratra.booking.ui.BookingTableDialog;
import com.zenratra.booking.ui.BookingViewModel;

public class BookingHostActivity extends AppCompatActivity {
    private BookingViewModel mViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_host_activity);
        // The factory runs only when no BookingViewModel exists for this activity yet, so after a
        // rotation the same model is returned. It casts the Application to SqlExecutionHelper,
        // which throws ClassCastException if the Application does not implement that interface.
        mViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T)new BookingViewModel((SqlExecutionHelper)getApplication());
            }
        }).get(BookingViewModel.class);

        // Landscape shows BookingFragmentMap and every other orientation shows
        // BookingFragmentList. commitNow applies the swap before onCreate returns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, BookingFragmentMap.newInstance())
                    .commitNow();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, BookingFragmentList.newInstance())
                    .commitNow();
        }
    }

    /**
     * A null table is ignored. Otherwise the table's hall and table indices go to the dialog along
     * with bookingInd.
     */
    public void showTableBookingDialog(Table table, long bookingInd) {
        if (table == null) {
            return;
        }
        dismissDialogIfShown(BookingTableDialog.TAG);
        BookingTableDialog.newInstance(table.getHallInd(), table.getInd(), bookingInd)
                .show(getSupportFragmentManager(), BookingTableDialog.TAG);
    }

    public void showBookingSettingsDialog() {
        dismissDialogIfShown(BookingSettingsDialog.TAG);
        new BookingSettingsDialog()
                .show(getSupportFragmentManager(), BookingSettingsDialog.TAG);
    }

    private void dismissDialogIfShown(String tag) {
        if (getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment) {
            DialogFragment dialog = (DialogFragment)getSupportFragmentManager()
                    .findFragmentByTag(tag);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
