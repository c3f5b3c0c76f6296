/*
 * Lets a user choose one PRRO configuration from a spinner and run operations against it: reading
 * its state, opening and closing a shift, service input and output, Z and X reports, shift totals,
 * shift documents, a periodical report, bill printing and an objects list. PrroViewModel supplies
 * the configuration list as observable state; the observer fills the spinner, selects an entry and
 * fetches its state. Every operation first passes requireSelectedPrro, then starts an AsyncPrro
 * task held in the static mAsyncPrro. The task's result returns through postResult, which switches
 * on the AsyncAction and either fills tableLayout or tvResult, or opens an amount, preview or
 * print-retry dialog. When App.DB_USER is "ftest", no button handlers are wired and postResult
 * only shows a notice.
 */
package com.zenratra.pos_android.prro;

import static com.zenratra.pos_android.util.Util.getSnackBarError;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.databinding.ActivityPrroBinding;
import com.zenratra.pos_android.prro.POSTerminal.PrroState;
import com.zenratra.pos_android.prro.POSTerminal.ZREP.ZREP;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECK;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.LastShiftTotals;
import com.zenratra.pos_android.prro.checkbox.CheckboxPrroClient;
import com.zenratra.pos_android.prro.ui.PrroViewModel;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.GreenRedDialog;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ActivityPrro extends AppCompatActivity implements AsyncListener {
    ActivityPrroBinding binding;
    /**
     * Text of the last report or receipt sent to the printer. onSaveInstanceState saves it and
     * onCreate restores it, and the print-retry dialogs for PRRO_PRINT_Z_REPORT and
     * PRRO_PRINT_REPORT resend whatever it holds when the user taps retry.
     */
    String mPrintText;
    /**
     * Read from the "User" intent extra in onCreate; stays null when the activity is started
     * without an intent. It is passed to the view model factory and to most tasks.
     */
    User mUser;
    /**
     * Filled from PrroState.TaxObject when a PRRO_GET_STATE result arrives, and reset to null by
     * showPrroConfigurationIssue.
     */
    String mOrgname, mName, mAddress;
    PrroViewModel viewModel;
    /**
     * Last PrroState received for a non-CheckboxPrroClient configuration. requestShiftDocuments
     * uses its OpenShiftFiscalNum to prefill and default the shift number.
     * showPrroConfigurationIssue clears it so a number from another configuration is not reused.
     */
    PrroState mCurrentPrroState;
    /**
     * Static so a running task outlives a recreated activity. onSaveInstanceState (on a
     * configuration change) and onDestroy detach it, onRestoreInstanceState attaches it to the new
     * instance, and postResult clears it once a result arrives.
     */
    static AsyncPrro mAsyncPrro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the window is created with this dialog-style
        // theme.
        setTheme(R.style.AppTheme_NoActionBar_Dialog_Cafe);
        super.onCreate(savedInstanceState);
        binding = ActivityPrroBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The dialog theme would otherwise size the window to its content; this stretches it to
        // the full screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        if(intent != null){
            // mUser must be assigned before the view model factory below runs, because the factory
            // captures it when it builds PrroViewModel.
            mUser = intent.getParcelableExtra("User");
        }

        if(savedInstanceState != null){
            // Restores the print text saved in onSaveInstanceState, so a retry after recreation
            // still has the text to send.
            mPrintText = savedInstanceState.getString("PrintText");
        }


        // A custom factory is needed because PrroViewModel takes the User in its constructor.
        // ViewModelProvider returns the existing instance for this activity across configuration
        // changes, so the factory runs only when no instance exists yet.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new PrroViewModel(mUser);
            }
        }).get(PrroViewModel.class);


        binding.tvHeaderTitle.setText(getString(R.string.prro));
        binding.ivHeaderClose.setOnClickListener(v -> finish());
        // All operation buttons and the spinner listener are wired only outside the demo account;
        // under "ftest" the buttons have no handlers.
        if(!App.DB_USER.equalsIgnoreCase("ftest")) {
            // A manual state request passes true, so configuration problems also raise a snackbar.
            // The automatic request after the list loads passes false and only shows the error
            // row.
            binding.btnState.setOnClickListener(v -> requestSelectedPrroState(true));

            binding.btnOpenShift.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                // Each handler replaces the static task reference with a new AsyncPrro, so the
                // lifecycle hooks can detach and reattach the running task.
                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_OPEN_SHIFT);
                mAsyncPrro.execute(prroConf, mUser);
            });

            binding.btnCloseShift.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_CLOSE_SHIFT);
                mAsyncPrro.execute(prroConf, mUser);
            });

            binding.btnServiceInput.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                // Service input and output do not run directly. They first fetch the last shift
                // totals and pass the follow-up action as the second argument. The
                // PRRO_GET_LAST_SHIFT_TOTALS branch of postResult reads that action back from
                // element 1 and opens the amount dialog.
                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_GET_LAST_SHIFT_TOTALS);
                mAsyncPrro.execute(prroConf, AsyncAction.PRRO_SERVICE_INPUT);
            });

            binding.btnServiceOutput.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_GET_LAST_SHIFT_TOTALS);
                mAsyncPrro.execute(prroConf, AsyncAction.PRRO_SERVICE_OUTPUT);
            });

            binding.btnZReport.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_Z_REPORT);
                // Z and X reports pass mUser before prroConf, the reverse of the shift actions
                // above.
                mAsyncPrro.execute(mUser, prroConf);
            });

            binding.btnXReport.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_X_REPORT);
                mAsyncPrro.execute(mUser, prroConf);
            });

            binding.btnShiftTotals.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_SHIFT_TOTALS);
                mAsyncPrro.execute(prroConf);
            });

            binding.btnShiftDocuments.setOnClickListener(v -> requestShiftDocuments());
            binding.btnPeriodicalReport.setOnClickListener(v -> requestPeriodicalReport());
            binding.btnPrintBill.setOnClickListener(v -> requestBillNumberAndPrint());

            binding.btnExt.setOnClickListener(v -> {
                PrroConf prroConf = requireSelectedPrro(true);
                if (prroConf == null) return;

                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_OBJECTS_LIST);
                mAsyncPrro.execute(prroConf);
            });


            // tvResult scrolls inside its own bounds for long object lists. Both result areas stay
            // hidden until the first result or error row arrives.
            binding.tvResult.setMovementMethod(new ScrollingMovementMethod());
            binding.tvResult.setVisibility(View.GONE);
            binding.scrollViewTable.setVisibility(View.GONE);

            // One listener instance handles both touch and selection. The touch flag it sets lets
            // selection events from a user's tap be told apart from the programmatic setSelection
            // in the observer.
            SpinnerInteractionListener listener = new SpinnerInteractionListener();
            binding.spinPrro.setOnTouchListener(listener);
            binding.spinPrro.setOnItemSelectedListener(listener);

        }

        viewModel.getPrroConfList().observe(this, state -> {
            switch (state.getState()) {
                case LOADING:
                    binding.viewProgress.setVisibility(View.VISIBLE);
                    break;

                case SUCCESS:
                    // On SUCCESS the observer rebuilds the adapter, chooses an index, records the
                    // selection in the view model and either requests the state or shows the
                    // configuration error row.
                    binding.viewProgress.setVisibility(View.GONE);
                    // The list is rebuilt while a state change is pending, or when a recreated
                    // activity's spinner has no adapter yet, and complete() is called once a pending
                    // change is handled. The same change is not applied to the spinner a second time.
                    boolean restoring = !state.isStateChanging();
                    // Example: on a first load with a pending change, restoring is false, so the
                    // list is rebuilt, the first usable index is chosen and the state is fetched.
                    // After a rotation with no pending change, restoring is true but the new
                    // spinner has no adapter, so it is rebuilt and the view model's previous
                    // selection is reselected without a network call.
                    if (!restoring || binding.spinPrro.getAdapter() == null) {
                        // The adapter gets its own copy of the data, so later changes to the
                        // adapter do not touch the list held in the view model.
                        List<PrroConf> confList = state.getData() == null ? new ArrayList<>() : new ArrayList<>(state.getData());

                        ArrayAdapter<PrroConf> adapter = new ArrayAdapter<>(getContext(), R.layout.holder_spinner, new ArrayList<>());
                        adapter.addAll(confList);
                        adapter.setDropDownViewResource(R.layout.holder_spinner_dropdown);
                        binding.spinPrro.setAdapter(adapter);

                        if (!confList.isEmpty()) {
                            // When restoring, the previous selection is located with indexOf,
                            // which depends on PrroConf equality. A fresh load asks PrroHelper for
                            // the first usable configuration instead.
                            int allowedSelectedIndex = restoring && viewModel.getSelectedPrro() != null
                                    ? confList.indexOf(viewModel.getSelectedPrro())
                                    : PrroHelper.findFirstUsablePrroIndex(getContext(), mUser, true);
                            // Both lookups can return out-of-range values, for example -1 when
                            // indexOf finds nothing. Any such index falls back to 0, so the first
                            // entry is selected.
                            if (allowedSelectedIndex < 0 || allowedSelectedIndex >= confList.size()) {
                                allowedSelectedIndex = 0;
                            }

                            binding.spinPrro.setSelection(allowedSelectedIndex);
                            PrroConf selectedConf = confList.get(allowedSelectedIndex);
                            viewModel.selectPrro(selectedConf);
                            // Button visibility must follow the selected configuration before any
                            // result is shown, because CheckboxPrroClient configurations hide
                            // several actions.
                            updateProviderButtons(selectedConf);
                            String configError = PrroHelper.getPrroConfigError(getContext(), selectedConf, true);
                            if (configError == null) {
                                // The state is requested only on a fresh load, so a rotation does
                                // not repeat the call. A configuration error shows the error row
                                // and a snackbar instead.
                                if (!restoring) requestSelectedPrroState(false);
                            } else {
                                showPrroConfigurationIssue(configError, true);
                            }
                        } else {
                            // An empty list leaves nothing to select, so only the error row is
                            // shown, with no snackbar.
                            showPrroConfigurationIssue(getString(R.string.not_all_prro_params_set), false);
                        }

                        // complete() marks the pending change as handled. A later redelivery of
                        // the same value then skips the rebuild unless the spinner has lost its
                        // adapter.
                        if (!restoring) state.getStateChanging().complete();
                    }
                    break;

                case ERROR:
                    binding.viewProgress.setVisibility(View.GONE);
                    // Errors are surfaced only when they belong to a pending change. Completing
                    // that change stops the same snackbar from reappearing when the value is
                    // delivered again.
                    if (state.isStateChanging()) {
                        getSnackBarError(binding.getRoot(), state.getStateChanging().getMessage()).show();
                        state.getStateChanging().complete();
                    }
                    break;

                default:
                    break;
            }
        });

    }

    /**
     * Returns the configuration every operation should use, or null when none is usable. If the
     * view model has no selection but the list is loaded, it takes the spinner's position and
     * stores that choice in the view model. A null result always comes with the error row, and
     * with a snackbar when showAlertWhenNotReady is true.
     */
    private PrroConf requireSelectedPrro(boolean showAlertWhenNotReady) {
        PrroConf prroConf = viewModel.getSelectedPrro();
        if (prroConf == null
                && viewModel.getPrroConfList().getValue() != null
                && viewModel.getPrroConfList().getValue().getData() != null
                && !viewModel.getPrroConfList().getValue().getData().isEmpty()) {
            List<PrroConf> prroConfList = viewModel.getPrroConfList().getValue().getData();
            // getSelectedItemPosition gives -1 when nothing is selected. That value, or one past
            // the end of the list, is clamped to the first entry.
            int selectedIndex = binding.spinPrro.getSelectedItemPosition();
            if (selectedIndex < 0 || selectedIndex >= prroConfList.size()) {
                selectedIndex = 0;
            }
            prroConf = prroConfList.get(selectedIndex);
            viewModel.selectPrro(prroConf);
        }

        if (prroConf == null) {
            if (showAlertWhenNotReady) {
                showPrroConfigurationIssue(getString(R.string.not_all_prro_params_set), true);
            }
            return null;
        }

        // PrroHelper.getPrroConfigError returns null when the configuration is complete. Any
        // message is shown as the error row and blocks the operation.
        String configError = PrroHelper.getPrroConfigError(this, prroConf, true);
        if (configError != null) {
            showPrroConfigurationIssue(configError, showAlertWhenNotReady);
            return null;
        }

        return prroConf;
    }

    /**
     * Starts a PRRO_GET_STATE task for the validated configuration. The result is drawn by the
     * PRRO_GET_STATE branch of postResult.
     */
    private void requestSelectedPrroState(boolean showAlertWhenNotReady) {
        PrroConf prroConf = requireSelectedPrro(showAlertWhenNotReady);
        if (prroConf == null) {
            return;
        }

        String configError = PrroHelper.getPrroConfigError(this, prroConf, true);
        if (configError != null) {
            showPrroConfigurationIssue(configError, showAlertWhenNotReady);
            return;
        }

        mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_GET_STATE);
        mAsyncPrro.execute(prroConf);
    }

    /**
     * For configurations where isCheckbox() is true, hides seven actions (service input and
     * output, X report, shift totals, shift documents, periodical report, objects list) and
     * relabels the Z-report button with a fixed label. A null configuration counts as
     * non-provider, so every button stays visible.
     */
    private void updateProviderButtons(PrroConf prroConf) {
        boolean isCheckbox = prroConf != null && prroConf.isCheckbox();
        int buttonVisibility = isCheckbox ? View.GONE : View.VISIBLE;
        binding.btnServiceInput.setVisibility(buttonVisibility);
        binding.btnServiceOutput.setVisibility(buttonVisibility);
        binding.btnXReport.setVisibility(buttonVisibility);
        binding.btnShiftTotals.setVisibility(buttonVisibility);
        binding.btnShiftDocuments.setVisibility(buttonVisibility);
        binding.btnPeriodicalReport.setVisibility(buttonVisibility);
        binding.btnExt.setVisibility(buttonVisibility);

        // The instanceof check guards the setText cast, so the relabel applies only when the bound
        // view is a TextView.
        if (binding.btnZReport instanceof TextView) {
            ((TextView) binding.btnZReport).setText(isCheckbox
                    ? "\u041e\u0441\u0442\u0430\u043d\u043d\u0456\u0439 Z-\u0437\u0432\u0456\u0442"
                    : getString(R.string.z_report));
        }
    }

    /**
     * Clears the cached state and tax-object fields, so later dialogs cannot use data from a
     * configuration that is no longer valid. It then replaces the table with one error row.
     */
    private void showPrroConfigurationIssue(String message, boolean showAlertWhenNotReady) {
        mCurrentPrroState = null;
        mOrgname = null;
        mName = null;
        mAddress = null;

        binding.tvResult.setVisibility(View.GONE);
        binding.scrollViewTable.setVisibility(View.VISIBLE);
        binding.tableLayout.removeAllViews();
        binding.tableLayout.addView(createColumnView(getString(R.string.error), message));

        if (showAlertWhenNotReady) {
            getSnackBarError(binding.getRoot(), message).show();
        }
    }


    /**
     * Asks for a bill number and starts PRRO_PRINT_CHECK with the user and that number. Unlike the
     * other actions, it does not call requireSelectedPrro. Empty input starts no task.
     */
    private void requestBillNumberAndPrint(){
        GreenRedDialog dialog = new GreenRedDialog(this, getString(R.string.number_bill_to_search), getString(R.string.cancel), null, getString(R.string.print), new GreenRedDialog.OnClickListener() {
            @Override
            public void onClick(View view, String editText) {
                try {
                    if (StringUtils.isNotEmpty(editText)){
                        mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_PRINT_CHECK);
                        mAsyncPrro.execute(mUser, editText);
                    }
                } catch (Exception e) {
                    getSnackBarError(binding.getRoot(), e.getMessage()).show();
                }
            }
        });
        dialog.getEditText().setVisibility(View.VISIBLE);
        dialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dialog.show();
    }

    /**
     * The shift number is chosen in this order: the trimmed input, then the trimmed
     * OpenShiftFiscalNum of the cached state, then an error. For example, blank input with a
     * cached "123" sends "123"; blank input with no cached state shows the snackbar and starts
     * nothing.
     */
    private void requestShiftDocuments() {
        PrroConf prroConf = requireSelectedPrro(true);
        if (prroConf == null) {
            return;
        }

        GreenRedDialog dialog = new GreenRedDialog(this,
                getString(R.string.open_shift_fiscal_num),
                getString(R.string.cancel),
                null,
                getString(R.string.confirm),
                (view, editText) -> {
                    String shiftFiscalNumber = StringUtils.trimToEmpty(editText);
                    shiftFiscalNumber = StringUtils.defaultIfBlank(shiftFiscalNumber, mCurrentPrroState != null ? StringUtils.trimToEmpty(mCurrentPrroState.OpenShiftFiscalNum) : "");
                    if (StringUtils.isBlank(shiftFiscalNumber)) {
                        getSnackBarError(binding.getRoot(), getString(R.string.unable_to_determine_open_shift_fiscal_num)).show();
                        return;
                    }

                    mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_SHIFT_DOCUMENTS);
                    mAsyncPrro.execute(prroConf, shiftFiscalNumber);
                });
        dialog.getEditText().setVisibility(View.VISIBLE);
        dialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field is prefilled only when a non-provider state has been fetched for the current
        // configuration.
        if (mCurrentPrroState != null && StringUtils.isNotBlank(mCurrentPrroState.OpenShiftFiscalNum)) {
            dialog.getEditText().setText(mCurrentPrroState.OpenShiftFiscalNum);
        }
        dialog.show();
    }

    /**
     * Shows a from/to date dialog and starts PRRO_PERIODICAL_REPORT with both dates formatted as
     * yyyy-MM-dd. Both dates start at today's local midnight, and neither can go past today.
     */
    private void requestPeriodicalReport() {
        PrroConf prroConf = requireSelectedPrro(true);
        if (prroConf == null) {
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_prro_period, null);
        MaterialButton btnFrom = dialogView.findViewById(R.id.btn_period_from);
        MaterialButton btnTo = dialogView.findViewById(R.id.btn_period_to);
        View btnCancel = dialogView.findViewById(R.id.btn_period_cancel);
        View btnConfirm = dialogView.findViewById(R.id.btn_period_confirm);

        Calendar calendar = Calendar.getInstance();
        long todayStartMillis = toDayStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Single-element arrays let the picker and button lambdas update the chosen dates, because
        // lambdas can only capture effectively final locals.
        long[] selectedFrom = new long[]{todayStartMillis};
        long[] selectedTo = new long[]{todayStartMillis};

        btnFrom.setText(formatPeriodDisplayDate(selectedFrom[0]));
        btnTo.setText(formatPeriodDisplayDate(selectedTo[0]));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // The from picker has no lower bound (0) and today as its upper bound. Moving "from" past
        // "to" drags "to" along: with 10.05 to 12.05, picking 15.05 as the start gives 15.05 to
        // 15.05.
        btnFrom.setOnClickListener(v -> showPeriodDatePicker(selectedFrom[0], 0, todayStartMillis, pickedDate -> {
            selectedFrom[0] = pickedDate;
            if (selectedTo[0] < selectedFrom[0]) {
                selectedTo[0] = selectedFrom[0];
            }
            btnFrom.setText(formatPeriodDisplayDate(selectedFrom[0]));
            btnTo.setText(formatPeriodDisplayDate(selectedTo[0]));
        }));

        // The to picker's minimum is the current "from" date. If "to" still ends up earlier,
        // "from" is pulled back to it, so from never exceeds to.
        btnTo.setOnClickListener(v -> showPeriodDatePicker(selectedTo[0], selectedFrom[0], todayStartMillis, pickedDate -> {
            selectedTo[0] = pickedDate;
            if (selectedTo[0] < selectedFrom[0]) {
                selectedFrom[0] = selectedTo[0];
            }
            btnFrom.setText(formatPeriodDisplayDate(selectedFrom[0]));
            btnTo.setText(formatPeriodDisplayDate(selectedTo[0]));
        }));

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            // The two pickers already keep the order, but this check stops a request being sent if
            // the order is ever inverted.
            if (selectedTo[0] < selectedFrom[0]) {
                getSnackBarError(binding.getRoot(), getString(R.string.invalid_report_period_order)).show();
                return;
            }

            dialog.dismiss();
            mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_PERIODICAL_REPORT);
            mAsyncPrro.execute(mUser, prroConf, formatPeriodDate(selectedFrom[0]), formatPeriodDate(selectedTo[0]));
        });

        dialog.show();
        // Window styling is applied after show(), once the dialog window has been created.
        Util.styleCardDialogWindow(dialog);
    }

    /**
     * month is the zero-based Calendar month that DatePickerDialog also reports. The result is
     * midnight in the device's default time zone, for example 0 for January.
     */
    private long toDayStartMillis(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private String formatPeriodDate(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        // Locale.US keeps the digits ASCII whatever the device locale is, so the request receives
        // dates such as 2024-03-05. The separate display format gives 05.03.2024.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    private String formatPeriodDisplayDate(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
    }

    /**
     * A bound of 0 or less means that bound is not set, which is how the from picker is left
     * without a minimum. The chosen date is turned into local midnight before the listener is
     * called.
     */
    private void showPeriodDatePicker(long selectedDateMillis, long minDateMillis, long maxDateMillis, OnPeriodDatePickedListener listener) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedDateMillis);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year, month, dayOfMonth) -> listener.onDatePicked(toDayStartMillis(year, month, dayOfMonth)),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (minDateMillis > 0) {
            datePickerDialog.getDatePicker().setMinDate(minDateMillis);
        }
        if (maxDateMillis > 0) {
            datePickerDialog.getDatePicker().setMaxDate(maxDateMillis);
        }
        datePickerDialog.show();

        // The background and button colours are set after show(), because the window and buttons
        // are fully available only then; null checks cover the case where they are not.
        if (datePickerDialog.getWindow() != null) {
            datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.white)));
        }

        Button btnPositive = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
        Button btnNegative = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnNegative != null) {
            btnNegative.setTextColor(ContextCompat.getColor(this, R.color.grey_700));
        }
    }

    /**
     * Callback that receives the chosen date as local-midnight milliseconds.
     */
    interface OnPeriodDatePickedListener {
        void onDatePicked(long millis);
    }

    /**
     * Renders each Bundle's "title" and "value" as one two-column row. A non-blank "comment" is
     * appended to the value on a new line. A null Bundle gives a row with empty title and value,
     * and a null or empty list gives a single "no data" row.
     */
    private void showPrroRows(ArrayList<Bundle> rows) {
        binding.tvResult.setVisibility(View.GONE);
        binding.scrollViewTable.setVisibility(View.VISIBLE);
        binding.tableLayout.removeAllViews();

        if (rows == null || rows.isEmpty()) {
            binding.tableLayout.addView(createColumnView(getString(R.string.info), getString(R.string.no_data_found)));
            return;
        }

        for (Bundle row : rows) {
            String title = row != null ? row.getString("title") : "";
            String value = row != null ? row.getString("value") : "";
            String comment = row != null ? row.getString("comment") : "";

            if (StringUtils.isNotBlank(comment)) {
                value = StringUtils.defaultString(value) + "\n" + comment;
            }

            binding.tableLayout.addView(createColumnView(title, value));
        }
    }

    /**
     * Makes two kinds of rows from one list. Rows whose "rowType" is not "doc" are drawn first as
     * two-column summary rows. Then, if at least one "doc" row exists, a three-column header and
     * one styled row per document follow.
     */
    private void showShiftDocumentsRows(ArrayList<Bundle> rows) {
        binding.tvResult.setVisibility(View.GONE);
        binding.scrollViewTable.setVisibility(View.VISIBLE);
        binding.tableLayout.removeAllViews();

        if (rows == null || rows.isEmpty()) {
            binding.tableLayout.addView(createColumnView(getString(R.string.info), getString(R.string.no_data_found)));
            return;
        }

        boolean hasDocuments = false;
        // This first pass only decides whether the document header is needed, so the header is not
        // added when the list has summary rows only.
        for (Bundle row : rows) {
            if (row != null && StringUtils.equals(row.getString("rowType"), "doc")) {
                hasDocuments = true;
                break;
            }
        }

        for (Bundle row : rows) {
            // A null Bundle is not skipped here; it becomes an empty summary row. The document
            // pass below does skip it.
            if (row != null && StringUtils.equals(row.getString("rowType"), "doc")) {
                continue;
            }

            String title = row != null ? row.getString("title") : "";
            String value = row != null ? row.getString("value") : "";
            String comment = row != null ? row.getString("comment") : "";

            if (StringUtils.isNotBlank(comment)) {
                value = StringUtils.defaultString(value) + "\n" + comment;
            }

            binding.tableLayout.addView(createColumnView(title, value));
        }

        if (!hasDocuments) {
            return;
        }

        binding.tableLayout.addView(createShiftDocumentHeaderView());
        for (Bundle row : rows) {
            if (row == null || !StringUtils.equals(row.getString("rowType"), "doc")) {
                continue;
            }
            binding.tableLayout.addView(createShiftDocumentRowView(row));
        }
    }

    /**
     * Replaces the table with four rows for a CheckboxPrroClient shift. The status shows as opened
     * only when it equals "OPENED", ignoring case; anything else shows as closed. A missing id or
     * serial shows as "-".
     */
    private void showCheckboxShift(CheckboxPrroClient.ShiftResult shift) {
        binding.tvResult.setVisibility(View.GONE);
        binding.scrollViewTable.setVisibility(View.VISIBLE);
        binding.tableLayout.removeAllViews();
        binding.tableLayout.addView(createColumnView(getString(R.string.Operation), getString(R.string.Success)));
        binding.tableLayout.addView(createColumnView(getString(R.string.STATUSMEN), getString("OPENED".equalsIgnoreCase(shift.status) ? R.string.OPENED : R.string.CLOSED)));
        binding.tableLayout.addView(createColumnView("ІД зміни", StringUtils.defaultString(shift.id, "-")));
        binding.tableLayout.addView(createColumnView(getString(R.string.ORDERNUM), StringUtils.defaultString(shift.serial, "-")));
    }

    /**
     * Draws the shift rows first, then appends the verification rows when a verification was
     * returned. With null verification, only the four shift rows remain.
     */
    private void showCheckboxState(CheckboxPrroClient.ShiftResult shift, CheckboxPrroClient.VerificationResult verification) {
        showCheckboxShift(shift);
        if (verification == null) {
            return;
        }

        binding.tableLayout.addView(createColumnView("Провайдер", "Checkbox"));
        binding.tableLayout.addView(createColumnView("Найменування СГ", StringUtils.defaultString(verification.organizationTitle, "-")));
        binding.tableLayout.addView(createColumnView("ЄДРПОУ/РНОКПП", StringUtils.defaultString(verification.organizationEdrpou, "-")));
        binding.tableLayout.addView(createColumnView("Каса", StringUtils.defaultString(verification.registerTitle, "-")));
        binding.tableLayout.addView(createColumnView("Фіск. номер ПРРО", StringUtils.defaultString(verification.registerFiscalNumber, "-")));
        binding.tableLayout.addView(createColumnView("Адреса", StringUtils.defaultString(verification.registerAddress, "-")));
        binding.tableLayout.addView(createColumnView("Касир", StringUtils.defaultString(verification.cashierName, "-")));
        binding.tableLayout.addView(createColumnView("Податкових ставок", String.valueOf(verification.taxes.size())));
    }

    /**
     * Wraps plain report text in the payload keys that showReportPreview reads, using the same
     * text for preview, print and share. "wideDialog" is not set here, so the preview keeps the
     * default width. Blank text opens nothing.
     */
    private void showCheckboxReportPreview(String title, String subtitle, String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        Bundle payload = new Bundle();
        payload.putString("headerTitle", title);
        payload.putString("headerMeta", StringUtils.defaultString(subtitle));
        payload.putString("previewTitle", title);
        payload.putCharSequence("previewText", text);
        payload.putString("printText", text);
        payload.putString("shareSubject", title);
        payload.putString("shareText", text);
        showReportPreview(payload);
    }

    /**
     * Builds a non-cancellable preview dialog from the payload keys. "Continue" only closes it,
     * "print" stores printText in mPrintText and starts PRRO_PRINT_REPORT, and "share" sends plain
     * text through the system chooser. A null payload shows nothing.
     */
    private void showReportPreview(Bundle payload) {
        if (payload == null) {
            return;
        }

        CharSequence previewText = payload.getCharSequence("previewText");
        String headerTitle = payload.getString("headerTitle");
        String headerMeta = payload.getString("headerMeta");
        String previewTitle = payload.getString("previewTitle");
        final String printText = payload.getString("printText");
        final String shareSubject = payload.getString("shareSubject");
        final String shareText = payload.getString("shareText");
        boolean wideDialog = payload.getBoolean("wideDialog", false);

        View dialogView = Util.createPreviewDialogView(
                LayoutInflater.from(this),
                StringUtils.defaultString(headerTitle),
                StringUtils.defaultString(headerMeta),
                null,
                StringUtils.defaultString(previewTitle),
                previewText,
                null
        );

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        dialogView.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
            dialog.dismiss();
            // mPrintText is set before the task starts, so a failed print can be retried with the
            // same text, even after recreation.
            mPrintText = printText;
            mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_PRINT_REPORT);
            mAsyncPrro.execute(mUser, mPrintText);
        });
        dialogView.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.defaultIfBlank(shareSubject, getString(R.string.report)));
            // The shared text is shareText when it is not blank, otherwise the preview text,
            // otherwise printText.
            sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.defaultIfBlank(shareText, previewText != null ? previewText.toString() : printText));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
        });

        dialog.show();
        Util.stylePreviewDialogWindow(dialog);
        if (wideDialog && dialog.getWindow() != null) {
            // Example: a 1080-pixel-wide screen at density 2.625 gives 8 dp = 21 px, so the dialog
            // is 1080 - 2 × 21 = 1038 px wide. The max with 0 stops a negative width on very
            // narrow screens.
            int sideMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            int dialogWidth = Math.max(getResources().getDisplayMetrics().widthPixels - (sideMarginPx * 2), 0);
            dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
        }
    }

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        // Tasks can report after the activity has finished; in that case the view is not touched.
        if(!Util.isActivityContextAlive(this)){
            return;
        }

        binding.viewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called once a task finishes. The result is an Object[] whose element layout depends on the
     * action. Any exception in the branches is caught at the bottom and shown through
     * Util.showUnexpectedError; that includes the deliberate ones for a closed shift or an
     * oversized withdrawal.
     */
    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // The static reference is cleared before the liveness check, so a finished task is not
        // reattached to a later instance even when this one is already gone.
        mAsyncPrro = null;

        if(!Util.isActivityContextAlive(this)){
            return;
        }

        if(!App.DB_USER.equalsIgnoreCase("ftest")) {
            try {
                // Task failures arrive as result.getError() and are shown in a plain alert; no
                // branch of the switch runs.
                if(result.getError() != null){
                    String errorMsg = result.getError().getLocalizedMessage();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(errorMsg)
                            .setPositiveButton(R.string.ok_, null)
                            .show();

                } else {
                    Object[] objectArr = (Object[]) result.getResult();

                    switch (action){


                        case PRRO_GET_STATE:
                            // A CheckboxPrroClient.ShiftResult at element 0 marks a provider
                            // result. Element 1 may carry the verification, and mCurrentPrroState
                            // is left unchanged.
                            if(objectArr != null
                                    && objectArr.length > 0
                                    && objectArr[0] instanceof CheckboxPrroClient.ShiftResult) {
                                CheckboxPrroClient.ShiftResult checkboxShift = (CheckboxPrroClient.ShiftResult) objectArr[0];
                                CheckboxPrroClient.VerificationResult checkboxVerification = objectArr.length > 1 && objectArr[1] instanceof CheckboxPrroClient.VerificationResult
                                        ? (CheckboxPrroClient.VerificationResult) objectArr[1]
                                        : null;
                                showCheckboxState(checkboxShift, checkboxVerification);
                                break;
                            }
                            // Otherwise element 0 is a PrroState. It is cached so the
                            // shift-documents dialog can reuse its open shift fiscal number.
                            PrroState prroState = (PrroState) objectArr[0];
                            mCurrentPrroState = prroState;
                            binding.tvResult.setVisibility(View.GONE);
                            binding.scrollViewTable.setVisibility(View.VISIBLE);

                            binding.tableLayout.removeAllViews();

                            binding.tableLayout.addView(createColumnView(getString(R.string.STATUSMEN),
                                    prroState.ShiftState > 0 ? "Відкрито" : "Закрито"));

                            binding.tableLayout.addView(createColumnView("ІД зміни", String.valueOf(prroState.ShiftId)));
                            binding.tableLayout.addView(createColumnView("ПІБ", StringUtils.defaultString(prroState.Name, "-")));

                            binding.tableLayout.addView(createColumnView("Z-звіт", prroState.ZRepPresent ? "Присутній" : "Відсутній"));


                            // Organisation rows appear only when a tax object is present.
                            // Registrar rows come only from the first entry of
                            // TransactionsRegistrars.
                            if(prroState.TaxObject != null) {
                                mOrgname = prroState.TaxObject.OrgName;
                                mName = prroState.TaxObject.Name;
                                mAddress = prroState.TaxObject.Address;

                                binding.tableLayout.addView(createColumnView("Найменування СГ", prroState.TaxObject.OrgName));
                                binding.tableLayout.addView(createColumnView("Найменування ГО", prroState.TaxObject.Name));
                                binding.tableLayout.addView(createColumnView("Адреса ГО", prroState.TaxObject.Address));
                                binding.tableLayout.addView(createColumnView("Номер ПДВ", StringUtils.defaultString(prroState.TaxObject.Ipn, "-")));
                                binding.tableLayout.addView(createColumnView("ЄДРПОУ/ДРФО", prroState.TaxObject.Tin));

                                if(prroState.TaxObject.TransactionsRegistrars != null
                                        && prroState.TaxObject.TransactionsRegistrars.length > 0) {
                                    binding.tableLayout.addView(createColumnView("Наймен-ня ПРРО", prroState.TaxObject.TransactionsRegistrars[0].Name));
                                    binding.tableLayout.addView(createColumnView("Фіск. номер ПРРО", String.valueOf(prroState.TaxObject.TransactionsRegistrars[0].NumFiscal)));
                                    binding.tableLayout.addView(createColumnView("Лок. номер ПРРО", String.valueOf(prroState.TaxObject.TransactionsRegistrars[0].NumLocal)));
                                    binding.tableLayout.addView(createColumnView("Реєстрація ПРРО", prroState.TaxObject.TransactionsRegistrars[0].Closed ? "Скасована" : "Активна"));
                                }
                            }
                            break;

                        case PRRO_GET_LAST_SHIFT_TOTALS:
                            // Element 0 holds the totals and element 1 the follow-up action passed
                            // in by the service input or output button.
                            LastShiftTotals lastShiftTotals = (LastShiftTotals) objectArr[0];
                            AsyncAction nextAction = (AsyncAction) objectArr[1];

                            // The dialog opens only when ShiftState is exactly 1 and no Z report
                            // exists. The exceptions thrown otherwise end in the catch block at
                            // the bottom of this method.
                            if(lastShiftTotals.ShiftState != 1){
                                String error = getContext().getString(R.string.shift_is_not_opened);
                                throw new Exception(error);

                            } else if(lastShiftTotals.ZRepPresent){
                                String error = getContext().getString(R.string.z_report_already_exist);
                                throw new Exception(error);

                            } else {
                                // Cash in the box is ServiceInput - ServiceOutput + Real.Sum -
                                // Ret.Sum, with a missing part counted as 0. Example: 500 - 100 +
                                // 2000 - 300 = 2100. Missing totals give 0.
                                final double cash = lastShiftTotals.Totals != null ? (lastShiftTotals.Totals.ServiceInput - lastShiftTotals.Totals.ServiceOutput
                                        + (lastShiftTotals.Totals.Real == null ? 0 : lastShiftTotals.Totals.Real.Sum)
                                        - (lastShiftTotals.Totals.Ret == null ? 0 : lastShiftTotals.Totals.Ret.Sum))
                                        : 0;

                                String title = nextAction == AsyncAction.PRRO_SERVICE_INPUT ? getString(R.string.deposit_sum) : getString(R.string.withdraw_sum);
                                title += "\n(" + getString(R.string.in_cache_F, cash) + ")";
                                GreenRedDialog dialog = new GreenRedDialog(this, title, getString(R.string.cancel), null, nextAction == AsyncAction.PRRO_SERVICE_INPUT ? getString(R.string.deposit) : getString(R.string.withdraw), new GreenRedDialog.OnClickListener() {
                                    @Override
                                    public void onClick(View view, String editText) {
                                        try {
                                            // Empty input, amounts of 0 or less, and text that
                                            // parses to 0 are ignored without a message.
                                            if (StringUtils.isNotEmpty(editText)) {
                                                final double sum = Util.parseDouble(editText);
                                                if (sum > 0) {
                                                    // Only withdrawals are limited by cash: with 2100 in
                                                    // the box, 2500 is refused for output but accepted
                                                    // for input.
                                                    if(nextAction == AsyncAction.PRRO_SERVICE_OUTPUT && sum > cash){
                                                        String error = getString(R.string.sum_cannot_be_more_then_in_cache_box);
                                                        throw new Exception(error);

                                                    } else {
                                                        // The selection is validated again on confirm,
                                                        // because the configuration may have changed while
                                                        // the dialog was open.
                                                        PrroConf prroConf = requireSelectedPrro(true);
                                                        if (prroConf != null) {
                                                            mAsyncPrro = new AsyncPrro(ActivityPrro.this, nextAction);
                                                            mAsyncPrro.execute(prroConf, sum);
                                                        }
                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            getSnackBarError(binding.getRoot(), e.getMessage()).show();
                                        }
                                    }
                                });

                                dialog.getEditText().setVisibility(View.VISIBLE);
                                dialog.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                // A withdrawal is prefilled with the whole cash amount. Locale.US
                                // gives a dot separator, so 2100 becomes "2100.00", which the
                                // entry field accepts.
                                if (nextAction == AsyncAction.PRRO_SERVICE_OUTPUT && lastShiftTotals.Totals != null) {
                                    dialog.getEditText().setText(String.format(Locale.US, "%.2f", cash));
                                }
                                dialog.show();
                            }
                            break;

                        case PRRO_X_REPORT:
                        case PRRO_PERIODICAL_REPORT:
                            // X and periodical reports return their preview payload as a Bundle at
                            // element 0. Anything else leaves it null, and showReportPreview then
                            // shows nothing.
                            Bundle reportPayload = null;
                            if (objectArr != null && objectArr.length > 0 && objectArr[0] instanceof Bundle) {
                                reportPayload = (Bundle) objectArr[0];
                            }
                            showReportPreview(reportPayload);
                            break;

                        case PRRO_OPEN_SHIFT:
                        case PRRO_CLOSE_SHIFT:
                        case PRRO_SERVICE_INPUT:
                        case PRRO_SERVICE_OUTPUT:
                            if(objectArr != null
                                    && objectArr.length > 0
                                    && objectArr[0] instanceof CheckboxPrroClient.ShiftResult) {
                                CheckboxPrroClient.ShiftResult checkboxShift = (CheckboxPrroClient.ShiftResult) objectArr[0];
                                showCheckboxShift(checkboxShift);
                                // After closing a CheckboxPrroClient shift, non-blank report text
                                // at element 2 is shown as a Z-report preview, with the Z report's
                                // fiscal code as its subtitle when one exists.
                                if (action == AsyncAction.PRRO_CLOSE_SHIFT
                                        && objectArr.length > 2
                                        && StringUtils.isNotBlank(String.valueOf(objectArr[2]))) {
                                    showCheckboxReportPreview(
                                            getString(R.string.z_report),
                                            checkboxShift.zReport != null ? checkboxShift.zReport.fiscalCode : null,
                                            String.valueOf(objectArr[2])
                                    );
                                }
                                break;
                            }
                            binding.tvResult.setVisibility(View.GONE);
                            binding.scrollViewTable.setVisibility(View.VISIBLE);

                            // Non-provider results carry a CHECK at element 0.
                            CHECK check = (CHECK) objectArr[0];
                            String text = String.valueOf(objectArr[2]);

                            binding.tableLayout.removeAllViews();
                            binding.tableLayout.addView(createColumnView(getString(R.string.Operation), getString(R.string.Success)));
                            binding.tableLayout.addView(createColumnView(getString(R.string.STATUSMEN),
                                    check.CHECKHEAD.DOCTYPE > 100 ? getString(R.string.CLOSED) : getString(R.string.OPENED)));

                            binding.tableLayout.addView(createColumnView(getString(R.string.CASHIER), check.CHECKHEAD.CASHIER));
                            binding.tableLayout.addView(createColumnView(getString(R.string.CASHREGISTERNUM), check.CHECKHEAD.CASHREGISTERNUM));
                            binding.tableLayout.addView(createColumnView(getString(R.string.ORDERNUM), String.valueOf(check.CHECKHEAD.ORDERNUM)));

                            binding.tvResult.scrollTo(0, 0);

                            break;



                        // A non-null element 0 is the exception from a failed print, and element 1
                        // is the bill number. A MyCustomException message is shown as it is; other
                        // errors get a generic prefix. Retry reruns the same bill number.
                        case PRRO_PRINT_CHECK:
                            Object resultObject = objectArr[0];
                            if(resultObject != null){
                                Exception e = (Exception) resultObject;
                                final String billNumber = String.valueOf(objectArr[1]);
                                new GreenRedDialog.Builder(this)
                                        .setMessage((e instanceof MyCustomException ? e.getMessage() : getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " + e.getMessage()))
                                        .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_PRINT_CHECK);
                                                mAsyncPrro.execute(mUser, billNumber);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .setCancelable(false)
                                        .show();
                            }

                            break;

                        case PRRO_Z_REPORT:
                            if (objectArr != null
                                    && objectArr.length > 0
                                    && objectArr[0] instanceof CheckboxPrroClient.ReportResult) {
                                CheckboxPrroClient.ReportResult checkboxReport = (CheckboxPrroClient.ReportResult) objectArr[0];
                                // The print text comes from element 2 when the array has more than
                                // two elements, otherwise from the report's own text. It is stored
                                // for later print retries.
                                String printTextCheckbox = objectArr.length > 2
                                        ? String.valueOf(objectArr[2])
                                        : StringUtils.defaultString(checkboxReport.text);
                                mPrintText = printTextCheckbox;
                                // Element 4 may hold the preview payload; without it
                                // showReportPreview shows nothing, but the summary rows still
                                // appear.
                                Bundle zReportPayload = objectArr.length > 4 && objectArr[4] instanceof Bundle
                                        ? (Bundle) objectArr[4]
                                        : null;

                                binding.tvResult.setVisibility(View.GONE);
                                binding.scrollViewTable.setVisibility(View.VISIBLE);
                                binding.tableLayout.removeAllViews();
                                binding.tableLayout.addView(createColumnView(getString(R.string.Operation), getString(R.string.Success)));
                                // The serial is used as the order number; when it is blank, the
                                // report id is shown instead.
                                binding.tableLayout.addView(createColumnView(getString(R.string.ORDERNUM), StringUtils.defaultIfBlank(checkboxReport.serial, checkboxReport.id)));
                                binding.tableLayout.addView(createColumnView(getString(R.string.fiscal_number), StringUtils.defaultString(checkboxReport.fiscalCode, "-")));
                                showReportPreview(zReportPayload);
                                break;
                            }
                            // Non-provider Z reports carry a ZREP at element 0, the print text at
                            // element 2 and an optional preview Bundle at element 4.
                            ZREP zrep = (ZREP) objectArr[0];
                            mPrintText = String.valueOf(objectArr[2]);
                            Bundle zReportPayloadLegacy = objectArr.length > 4 && objectArr[4] instanceof Bundle ? (Bundle) objectArr[4] : null;

                            binding.tvResult.setVisibility(View.GONE);
                            binding.scrollViewTable.setVisibility(View.VISIBLE);

                            binding.tableLayout.removeAllViews();
                            binding.tableLayout.addView(createColumnView(getString(R.string.CASHIER), zrep.ZREPHEAD.CASHIER));
                            binding.tableLayout.addView(createColumnView(getString(R.string.CASHREGISTERNUM),zrep.ZREPHEAD.CASHREGISTERNUM));
                            binding.tableLayout.addView(createColumnView(getString(R.string.ORDERNUM), String.valueOf(zrep.ZREPHEAD.ORDERNUM)));
                            showReportPreview(zReportPayloadLegacy);

                            break;


                        case PRRO_PRINT_Z_REPORT:
                            resultObject = objectArr[0];
                            if(resultObject != null){
                                Exception e = (Exception) resultObject;
                                // The failed text is stored in mPrintText, and the retry lambda
                                // reads that field when tapped, so it resends the latest stored
                                // text.
                                mPrintText = String.valueOf(objectArr[1]);
                                new GreenRedDialog.Builder(this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " + e.getMessage())
                                        .setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
                                            mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_PRINT_Z_REPORT);
                                            mAsyncPrro.execute(mUser, mPrintText);
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .setCancelable(false)
                                        .show();
                            }
                            break;


                        // The objects list is shown as raw text: element 0 and element 1 are
                        // joined into the scrollable tvResult, and the table is hidden.
                        case PRRO_OBJECTS_LIST:
                            String title = String.valueOf(objectArr[0]),
                                text1 = String.valueOf(objectArr[1]);

                            binding.scrollViewTable.setVisibility(View.GONE);
                            binding.tvResult.setVisibility(View.VISIBLE);
                            binding.tvResult.setText(title + text1);
                            break;


                        case PRRO_PRINT_REPORT:
                            resultObject = objectArr[0];
                            if(resultObject != null){
                                Exception e = (Exception) resultObject;
                                // Same retry pattern as the Z-report print: the failed text is
                                // kept in mPrintText and resent on retry.
                                mPrintText = String.valueOf(objectArr[1]);
                                new GreenRedDialog.Builder(this)
                                        .setTitle("")
                                        .setMessage(getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " + e.getMessage())
                                        .setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
                                            mAsyncPrro = new AsyncPrro(ActivityPrro.this, AsyncAction.PRRO_PRINT_REPORT);
                                            mAsyncPrro.execute(mUser, mPrintText);
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .setCancelable(false)
                                        .show();
                            }
                            break;

                        // Java matches case labels regardless of their position, so the two cases
                        // below this default still run for their actions.
                        default:
                            break;


                        case PRRO_SHIFT_TOTALS:
                            // Element 0 is expected to be a list of row Bundles. Any other value
                            // becomes an empty list, which shows a single "no data" row.
                            ArrayList<Bundle> totalsRows = objectArr != null && objectArr.length > 0 && objectArr[0] instanceof ArrayList
                                    ? (ArrayList<Bundle>) objectArr[0]
                                    : new ArrayList<>();
                            showPrroRows(totalsRows);
                            break;

                        case PRRO_SHIFT_DOCUMENTS:
                            // Same extraction as the totals; showShiftDocumentsRows then splits
                            // the rows into summary rows and document rows.
                            ArrayList<Bundle> documentRows = objectArr != null && objectArr.length > 0 && objectArr[0] instanceof ArrayList
                                    ? (ArrayList<Bundle>) objectArr[0]
                                    : new ArrayList<>();
                            showShiftDocumentsRows(documentRows);
                            break;
                    }
                }


            } catch (Exception e) {
                Util.showUnexpectedError(getContext(), e.getMessage());
            }
        }


        // The demo database has no PRRO, so only a notice is shown
        if(App.DB_USER.equalsIgnoreCase("ftest")){
            binding.tvResult.setVisibility(View.GONE);
            binding.scrollViewTable.setVisibility(View.VISIBLE);


            binding.tableLayout.removeAllViews();
            binding.tableLayout.addView(createColumnView(getString(R.string.demover), getString(R.string.no_prro_in_demo)));
        }
    }

    /**
     * Builds one two-column table row. A title containing a line break may use up to 5 lines and
     * such a value up to 6; otherwise each is limited to 3 lines.
     */
    private View createColumnView(String title, String value){
        View cellColumn = getLayoutInflater().inflate(R.layout.holder_row_2_columns, null);

        TextView tvTitle = cellColumn.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        tvTitle.setMaxLines((StringUtils.countMatches(StringUtils.defaultString(title), "\n") > 0) ? 5 : 3);

        TextView tvValue = cellColumn.findViewById(R.id.tv_value);
        tvValue.setText(String.valueOf(value));
        tvValue.setMaxLines((StringUtils.countMatches(StringUtils.defaultString(value), "\n") > 0) ? 6 : 3);

        return cellColumn;
    }

    /**
     * The document header uses the same three-cell layout as document rows, drawn bold on grey
     * with at most 2 lines per cell.
     */
    private View createShiftDocumentHeaderView() {
        View row = getLayoutInflater().inflate(R.layout.holder_row_prro_document, null);
        TextView tvNum = row.findViewById(R.id.tv_doc_num);
        TextView tvInfo = row.findViewById(R.id.tv_doc_info);
        TextView tvFiscal = row.findViewById(R.id.tv_doc_fiscal);

        tvNum.setText(R.string.prro_doc_col_num);
        tvInfo.setText(R.string.prro_doc_col_info);
        tvFiscal.setText(R.string.prro_doc_col_fiscal);

        styleShiftDocumentCell(tvNum, R.color.grey_200, R.color.grey_900, true);
        styleShiftDocumentCell(tvInfo, R.color.grey_200, R.color.grey_900, true);
        styleShiftDocumentCell(tvFiscal, R.color.grey_200, R.color.grey_900, true);
        return row;
    }

    private View createShiftDocumentRowView(Bundle row) {
        View view = getLayoutInflater().inflate(R.layout.holder_row_prro_document, null);
        TextView tvNum = view.findViewById(R.id.tv_doc_num);
        TextView tvInfo = view.findViewById(R.id.tv_doc_info);
        TextView tvFiscal = view.findViewById(R.id.tv_doc_fiscal);

        tvNum.setText(StringUtils.defaultString(row.getString("docNumLocal")));
        tvInfo.setText(StringUtils.defaultString(row.getString("docMainText")));
        tvFiscal.setText(StringUtils.defaultString(row.getString("docFiscalNum")));

        // "return" rows are red, "service" rows light blue, and blank, missing or any other
        // highlight values fall back to white.
        String highlightType = StringUtils.defaultIfBlank(row.getString("docHighlight"), "default");
        int rowColorRes;
        int textColorRes;
        if (StringUtils.equals(highlightType, "return")) {
            rowColorRes = R.color.red_100;
            textColorRes = R.color.red_900;
        } else if (StringUtils.equals(highlightType, "service")) {
            rowColorRes = R.color.light_blue_100;
            textColorRes = R.color.blue_grey_900;
        } else {
            rowColorRes = R.color.white;
            textColorRes = R.color.grey_900;
        }

        styleShiftDocumentCell(tvNum, rowColorRes, textColorRes, false);
        styleShiftDocumentCell(tvInfo, rowColorRes, textColorRes, false);
        styleShiftDocumentCell(tvFiscal, rowColorRes, textColorRes, false);
        return view;
    }

    /**
     * Header cells get bold text and at most 2 lines; body cells normal text and at most 4.
     */
    private void styleShiftDocumentCell(TextView textView, int backgroundColorRes, int textColorRes, boolean isHeader) {
        textView.setBackgroundColor(ContextCompat.getColor(this, backgroundColorRes));
        textView.setTextColor(ContextCompat.getColor(this, textColorRes));
        textView.setTypeface(Typeface.DEFAULT, isHeader ? Typeface.BOLD : Typeface.NORMAL);
        textView.setMaxLines(isHeader ? 2 : 4);
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // On a configuration change detaches the running task so it does not post into the
        // instance being torn down; a screen that only goes to the background stays attached.
        // mPrintText is saved so a print retry or restore can use the same text, and onCreate
        // reads it back.
        if(mAsyncPrro != null && isChangingConfigurations()) mAsyncPrro.onDetached(this);
        outState.putString("PrintText", mPrintText);
    }

    /**
     * This runs only for an instance rebuilt from saved state. It reconnects the still-running
     * static task to this instance so its result reaches the new screen.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(mAsyncPrro != null) mAsyncPrro.onAttached(this);
    }

    @Override
    protected void onDestroy() {
        // Detaches the finished instance from the task but keeps the static reference, so a
        // recreated instance can still attach to it in onRestoreInstanceState.
        if(mAsyncPrro != null) mAsyncPrro.onDetached(this);

        super.onDestroy();
    }


    @NonNull
    @Override
    public Context getContext() {
        return this;
    }




    /**
     * Distinguishes user choices from programmatic selections. A touch sets userSelect, and only
     * the next onItemSelected acts on it, so the setSelection call in the observer does not start
     * a second state request.
     */
    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
            // normally.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (userSelect) {
                // The flag is reset at once, so a later programmatic selection without a touch is
                // ignored again.
                userSelect = false;
                if (viewModel.getPrroConfList().getValue() != null && viewModel.getPrroConfList().getValue().getData() != null) {
                    List<PrroConf> prroConfList = viewModel.getPrroConfList().getValue().getData();
                    // The position is checked against the list held in the view model, because the
                    // adapter and that list can differ briefly while the list is being replaced.
                    if (pos >= 0 && pos < prroConfList.size()) {
                        PrroConf selectedPrro = prroConfList.get(pos);
                        viewModel.selectPrro(selectedPrro);
                        updateProviderButtons(selectedPrro);
                        requestSelectedPrroState(true);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
