/*
 * Lets the user edit a venue's opening and closing times, default booking duration and slot step,
 * and saves them through a BookingViewModel shared with the hosting activity. onCreateView wires
 * the buttons. onActivityCreated gets the view model, observes its settings result, and either
 * renders settings it already holds or asks it to load them. Time picks replace currentSettings
 * with an edited copy, and saveSettings validates the text fields and hours before asking the view
 * model to save. The observer's SUCCESS branch closes the dialog only when a save was pending, and
 * onStart sizes the window to the screen.
 */
package com.zenratra.booking.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.BookingSettings;
import com.zenratra.booking.databinding.BookingSettingsDialogBinding;
import com.zenratra.booking.util.Util;

import java.util.Calendar;

public class BookingSettingsDialog extends AppCompatDialogFragment {

    public static final String TAG = "BookingSettingsDialog";

    private BookingSettingsDialogBinding binding;
    private BookingViewModel mViewModel;
    private BookingSettings currentSettings;
    /**
     * True from the moment a valid save is requested until its ERROR or SUCCESS result arrives, so
     * a SUCCESS that came from loading never dismisses the dialog.
     */
    private boolean awaitingSave;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = BookingSettingsDialogBinding.inflate(inflater, container, false);
        binding.ivClose.setOnClickListener(view1 -> dismiss());
        binding.btnOpenTime.setOnClickListener(view1 -> showTimePicker(true));
        binding.btnCloseTime.setOnClickListener(view1 -> showTimePicker(false));
        binding.btnSave.setOnClickListener(view1 -> saveSettings());
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoping the provider to the activity lets a recreated dialog reuse the same view model
        // and its last result. The factory casts the Application to SqlExecutionHelper, so any
        // other application class fails here with a ClassCastException.
        mViewModel = new ViewModelProvider(requireActivity(), new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                SqlExecutionHelper sqlHelper = (SqlExecutionHelper) requireActivity().getApplication();
                return (T) new BookingViewModel(sqlHelper);
            }
        }).get(BookingViewModel.class);

        // Observing with the view lifecycle owner stops callbacks once the view is destroyed and
        // binding is nulled. After ERROR and SUCCESS the observer calls postComplete, and the
        // COMPLETE branch only re-enables saving and re-renders, so a repeated delivery does not
        // dismiss again.
        mViewModel.getBookingSettings().observe(getViewLifecycleOwner(), result -> {
            switch (result.getStatus()) {
                case LOADING:
                    binding.btnSave.setEnabled(false);
                    break;
                case ERROR:
                    binding.btnSave.setEnabled(true);
                    if (binding != null && result.getError() != null) {
                        Util.getSnackBarError(binding.getRoot(), result.getError().getMessage()).show();
                    }
                    awaitingSave = false;
                    mViewModel.getBookingSettings().postComplete();
                    break;
                case SUCCESS:
                    binding.btnSave.setEnabled(true);
                    currentSettings = result.getData();
                    renderSettings();
                    if (awaitingSave) {
                        awaitingSave = false;
                        dismiss();
                    }
                    mViewModel.getBookingSettings().postComplete();
                    break;
                case COMPLETE:
                    binding.btnSave.setEnabled(true);
                    if (result.getData() != null) {
                        currentSettings = result.getData();
                        renderSettings();
                    }
                    break;
                default:
                    break;
            }
        });

        // When the shared view model already holds loaded data, it is shown at once instead of
        // loading again.
        if (mViewModel.getBookingSettings().getValue() != null
                && mViewModel.getBookingSettings().getValue().getData() != null) {
            currentSettings = mViewModel.getBookingSettings().getValue().getData();
            renderSettings();
        } else {
            mViewModel.loadBookingSettings();
        }
    }

    /**
     * Re-rendering also clears validation errors and rewrites both text fields from
     * currentSettings. Picking a time after typing a new duration therefore puts the stored
     * duration back in the field.
     */
    private void renderSettings() {
        if (binding == null || currentSettings == null) {
            return;
        }
        clearValidationErrors();
        binding.btnOpenTime.setText(formatMinutes(currentSettings.getVenueOpenMinutes()));
        binding.btnCloseTime.setText(formatMinutes(currentSettings.getVenueCloseMinutes()));
        binding.editDefaultDuration.setText(String.valueOf(currentSettings.getDefaultDurationMinutes()));
        binding.editSlotStep.setText(String.valueOf(currentSettings.getSlotStepMinutes()));
    }

    private void showTimePicker(boolean isOpenTime) {
        // Without loaded settings, the fallback opens at 600 minutes (600 / 60 = hour 10, minute
        // 0) and closes at 1380 minutes (hour 23, minute 0).
        BookingSettings safeSettings = currentSettings != null ? currentSettings : new BookingSettings(600, 1380, 120, 30);
        int totalMinutes = isOpenTime ? safeSettings.getVenueOpenMinutes() : safeSettings.getVenueCloseMinutes();
        // The hour is clamped to 0..23 so that out-of-range stored values still open the picker;
        // 1500 minutes gives 1500 / 60 = 25, clamped to 23, with minute 1500 % 60 = 0.
        int hour = Math.max(0, Math.min(23, totalMinutes / 60));
        int minute = Math.max(0, Math.min(59, totalMinutes % 60));
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                if (currentSettings == null) {
                    currentSettings = new BookingSettings(600, 1380, 120, 30);
                }
                // The picker reports the hour and minute of the day; for example, 18:30 becomes 18
                // * 60 + 30 = 1110 minutes.
                int selectedMinutes = hourOfDay * 60 + minuteOfHour;
                // The setters below act on this fresh copy, not on the object taken from the view
                // model's result.
                currentSettings = new BookingSettings(
                        currentSettings.getVenueOpenMinutes(),
                        currentSettings.getVenueCloseMinutes(),
                        currentSettings.getDefaultDurationMinutes(),
                        currentSettings.getSlotStepMinutes()
                );
                if (isOpenTime) {
                    currentSettings.setVenueOpenMinutes(selectedMinutes);
                } else {
                    currentSettings.setVenueCloseMinutes(selectedMinutes);
                }
                hideHoursError();
                renderSettings();
            }
        }, hour, minute, true).show();
    }

    private void saveSettings() {
        if (binding == null) {
            return;
        }
        // The times come from currentSettings, while duration and step are read from the text
        // fields, so typed values only take effect on save.
        BookingSettings settings = currentSettings != null ? currentSettings : new BookingSettings(600, 1380, 120, 30);
        clearValidationErrors();

        String durationText = binding.editDefaultDuration.getText() != null
                ? binding.editDefaultDuration.getText().toString() : "";
        String stepText = binding.editSlotStep.getText() != null
                ? binding.editSlotStep.getText().toString() : "";
        Integer durationMinutes = parsePositiveInt(durationText);
        Integer slotStep = parsePositiveInt(stepText);

        // Checks run in order (duration, then step, then hours), and only the first failure is
        // shown and scrolled to. The explicit <= 0 test is what rejects "0" or "-5", because the
        // parser accepts any int.
        if (durationMinutes == null || durationMinutes <= 0) {
            binding.inputDefaultDuration.setError(getString(R.string.booking_settings_invalid_duration));
            scrollToInput(binding.inputDefaultDuration, binding.editDefaultDuration);
            return;
        }

        if (slotStep == null || slotStep <= 0) {
            binding.inputSlotStep.setError(getString(R.string.booking_settings_invalid_step));
            scrollToInput(binding.inputSlotStep, binding.editSlotStep);
            return;
        }

        // Closing must be strictly later than opening on the same day; open 1320 (22:00) with
        // close 120 (02:00) is rejected, as are equal times.
        if (settings.getVenueCloseMinutes() <= settings.getVenueOpenMinutes()) {
            showHoursError(getString(R.string.booking_settings_invalid_hours));
            scrollToView(binding.layoutWorkHours);
            return;
        }

        // The flag is set before the save call, so the SUCCESS result already sees it and closes
        // the dialog.
        awaitingSave = true;
        currentSettings = new BookingSettings(
                settings.getVenueOpenMinutes(),
                settings.getVenueCloseMinutes(),
                durationMinutes,
                slotStep
        );
        mViewModel.saveBookingSettings(currentSettings);
    }

    /**
     * Returns null for empty text, non-numeric text, or digits beyond the int range, since
     * parseInt throws NumberFormatException for all of these. Whitespace-only text passes the
     * empty check but becomes "" after trim, and then also fails.
     */
    private Integer parsePositiveInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void clearValidationErrors() {
        if (binding == null) {
            return;
        }
        binding.inputDefaultDuration.setError(null);
        binding.inputSlotStep.setError(null);
        hideHoursError();
    }

    private void showHoursError(String message) {
        binding.tvHoursError.setVisibility(View.VISIBLE);
        binding.tvHoursError.setText(message);
    }

    private void hideHoursError() {
        binding.tvHoursError.setVisibility(View.GONE);
        binding.tvHoursError.setText(null);
    }

    private void scrollToInput(View inputLayout, View editText) {
        if (editText != null) {
            editText.requestFocus();
        }
        scrollToView(inputLayout);
    }

    private void scrollToView(View target) {
        if (binding == null || target == null) {
            return;
        }
        // Posting delays the measurement until after the pending layout pass. The target's
        // rectangle is converted into scrollContent coordinates, and the scroll leaves a 16 dp
        // margin above it, never scrolling past 0.
        target.post(() -> {
            Rect rect = new Rect();
            target.getDrawingRect(rect);
            binding.scrollContent.offsetDescendantRectToMyCoords(target, rect);
            binding.scrollContent.smoothScrollTo(0, Math.max(0, rect.top - dpToPx(16)));
        });
    }

    private int dpToPx(int dp) {
        // For example, at density 2.75, 16 dp gives round(44.0) = 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private String formatMinutes(int totalMinutes) {
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute of the current date are set, with each clamped as in
        // showTimePicker before Util.timeFormat formats the time.
        calendar.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, totalMinutes / 60)));
        calendar.set(Calendar.MINUTE, Math.max(0, Math.min(59, totalMinutes % 60)));
        return Util.timeFormat.format(calendar.getTime());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing binding here is what the null checks in renderSettings, saveSettings and
        // scrollToView guard against.
        binding = null;
    }

    @Override
    public void onStart() {
        // The window is resized before super.onStart shows it, using 48% of the screen width in
        // landscape and 94% otherwise; a 1080 px portrait width gives 1080 * 94 / 100 = 1015 px.
        final Dialog mDialog = getDialog();
        if (mDialog != null) {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width, height;
            if (mDialog.getWindow() != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    width = (size.x * 48 / 100);
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mDialog.getWindow().setLayout(width, height);
                } else {
                    width = (size.x * 94 / 100);
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mDialog.getWindow().setLayout(width, height);
                }
                // A transparent window background lets only the layout's own background show
                // around the centred content.
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDialog.getWindow().setGravity(Gravity.CENTER);
            }
        }
        super.onStart();
    }
}
