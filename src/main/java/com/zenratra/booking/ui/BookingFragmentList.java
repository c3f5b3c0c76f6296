/*
 * Shows the tables of the selected hall, each marked with its current or next booking for a chosen
 * day. onCreateView builds the toolbar, click handlers and list. onActivityCreated then gets the
 * activity-scoped BookingViewModel and observes its hall list, selected hall and booking-list
 * state. Each emission re-renders the hall label and refreshes the adapter, which reads the hall's
 * tables and the latest booking data straight from the view model at bind time. The date picker
 * only asks the view model to load a new day; the screen switches to that day once the load
 * reports SUCCESS or COMPLETE.
 */
package com.zenratra.booking.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.BookingHostActivity;
import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Booking;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.data.Table;
import com.zenratra.booking.databinding.BookingFragmentListBinding;
import com.zenratra.booking.databinding.HolderBookingTableBinding;
import com.zenratra.booking.util.StateData;
import com.zenratra.booking.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingFragmentList extends Fragment {

	private static final String TAG = "BookingFragmentList";

	private BookingViewModel mViewModel;

	private BookingFragmentListBinding binding;

	/**
	 * Day whose bookings the header and the adapter currently show. It can lag the view model's
	 * selected day while a load is pending. It stays null until onActivityCreated, so
	 * getDisplayedSelectedDay falls back to the view model.
	 */
	private Date displayedSelectedDay;

	public static BookingFragmentList newInstance() {
		return new BookingFragmentList();
	}

	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        binding = BookingFragmentListBinding.inflate(inflater, container, false);

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // The toolbar becomes the activity's action bar, and setHasOptionsMenu lets
        // onCreateOptionsMenu below add the booking menu to it.
        activity.setSupportActionBar(binding.toolbar);
        setHasOptionsMenu(true);

        binding.toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        binding.toolbar.setContentInsetStartWithNavigation(0);
        binding.toolbar.setNavigationOnClickListener(v->requireActivity().onBackPressed());

        binding.btnAllBooking.setOnClickListener(v -> new BookingListDialog().show(getChildFragmentManager(), TAG));
        binding.tvChangeDate.setOnClickListener(v -> showDatePicker());
        binding.tvSelectHall.setOnClickListener(v -> new BookingHallDialog().show(getChildFragmentManager(), BookingHallDialog.TAG));

        binding.rvListTable.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        binding.rvListTable.setAdapter(new ListTableAdapter());

        return binding.getRoot();
	}

	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The factory runs only when the activity's ViewModelStore has no BookingViewModel yet.
		// Other fragments and dialogs of the same activity therefore share one instance and its
		// selected hall and day.
		ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
			@NonNull @Override public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
				return (T) new BookingViewModel((SqlExecutionHelper) requireActivity().getApplication());
			}
		};
		mViewModel = new ViewModelProvider(requireActivity(), factory).get(BookingViewModel.class);
		displayedSelectedDay = mViewModel.getSelectedDay();

		binding.tvChangeDate.setText(Util.shortDateFormat.format(getDisplayedSelectedDay()));

		mViewModel.getHallList().observe(getViewLifecycleOwner(), tables -> {
			// The first hall becomes the default only if none is chosen yet, so a hall picked
			// earlier survives a refreshed hall list.
			if (mViewModel.getSelectedHall() == null && !tables.isEmpty()) {
				mViewModel.setSelectedHall(tables.get(0));
			}
			renderSelectedHall();
			binding.rvListTable.getAdapter().notifyDataSetChanged();
		});

		mViewModel.getSelectedHallLiveData().observe(getViewLifecycleOwner(), hall -> {
			renderSelectedHall();
			if (binding != null && binding.rvListTable.getAdapter() != null) {
				binding.rvListTable.getAdapter().notifyDataSetChanged();
			}
		});

		mViewModel.getBookingList().observe(getViewLifecycleOwner(), bookingsState -> {
			renderSelectedHall();
			switch (bookingsState.getStatus()) {
				case LOADING:
					binding.viewProgress.setVisibility(View.VISIBLE);
					break;
				case ERROR:
					binding.viewProgress.setVisibility(View.GONE);
					// A failed load reverts the view model's day to the one still on screen, so
					// the picker's choice does not stay selected. postComplete follows, as after
					// SUCCESS below; the COMPLETE branch never calls it.
					mViewModel.setSelectedDay(getDisplayedSelectedDay());
					if (bookingsState.getError() != null) {
						Util.getSnackBarError(binding.getRoot(), bookingsState.getError().getMessage()).show();
					}
					mViewModel.getBookingList().postComplete();
					break;
				case SUCCESS:
				case COMPLETE:
					binding.viewProgress.setVisibility(View.GONE);
					// The header date and the day used by findActiveBooking/findNextBooking change
					// only here, together with the refreshed list.
					displayedSelectedDay = mViewModel.getSelectedDay();
					binding.tvChangeDate.setText(Util.shortDateFormat.format(getDisplayedSelectedDay()));
					binding.rvListTable.getAdapter().notifyDataSetChanged();
					if (bookingsState.getStatus() == StateData.DataStatus.SUCCESS)
						mViewModel.getBookingList().postComplete();
					break;
			}
		});
    }

	/**
	 * binding is cleared in onDestroyView, so this returns quietly for late callers. With no hall
	 * selected, the label shows the select-hall prompt.
	 */
	private void renderSelectedHall() {
		if (binding == null)
			return;
		Hall hall = mViewModel != null ? mViewModel.getSelectedHall() : null;
		binding.tvSelectHall.setText(hall != null ? hall.getName() : getString(R.string.booking_select_hall));
	}

	private void showDatePicker() {
		Calendar calendar = Calendar.getInstance();
		// The picker opens on the displayed day. Calendar's zero-based MONTH is the form
		// DatePickerDialog expects, so the fields pass through unchanged.
		calendar.setTime(getDisplayedSelectedDay());
		DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				// The picked fields are laid onto the displayed day and cut to start of day.
				// Picking the day already shown returns without a reload. For example, with 5
				// March displayed, picking 6 March sets the view model's day and starts a load,
				// while the header keeps 5 March until SUCCESS or COMPLETE arrives.
				calendar.setTime(getDisplayedSelectedDay());
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date result = Util.startOfDay(calendar.getTime());
				if (Util.isSameDay(result, getDisplayedSelectedDay())) {
					return;
				}
				mViewModel.setSelectedDay(result);
				mViewModel.loadBookingList(result);
			}

		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.show();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_booking, menu);
		// The list_booking entry of the inflated menu is hidden on this screen; the null check
		// covers a menu without that entry.
		MenuItem listItem = menu.findItem(R.id.list_booking);
		if (listItem != null) listItem.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.settings_booking) {
			((BookingHostActivity) requireActivity()).showBookingSettingsDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binding = null;
	}

    /**
     * Positions are direct indices into the selected hall's table list, so getItemCount, binding
     * and clicks all read the same hall. The observers call notifyDataSetChanged whenever the hall
     * or the bookings change.
     */
    public class ListTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TableViewHolder(HolderBookingTableBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (mViewModel.getSelectedHall() == null) return;
            Table table = mViewModel.getSelectedHall().getTables().get(position);
            TableViewHolder vh = (TableViewHolder) holder;
            bindTableIcon(vh.binding, table);
            vh.binding.tvTable.setText(getString(R.string.table_S, table.getName()));
            // Holders are recycled, so these fields are cleared first. Only the booking branches
            // below refill them, while tvName is set in every branch.
            vh.binding.tvPhone.setText(null);
            vh.binding.tvTime.setText(null);
            vh.binding.tvDate.setText(null);

            // The data comes from the latest StateData value. It is null when no value exists yet,
            // and then every table shows as free.
            List<Booking> bookings = mViewModel.getBookingList().getValue() != null
                    ? mViewModel.getBookingList().getValue().getData() : null;
            Booking activeBooking = findActiveBooking(table, bookings);
            Booking nextBooking = findNextBooking(table, bookings);

            // An active booking (red) takes priority over the next one (yellow); with neither, the
            // table is shown as free (green).
            if (activeBooking != null) {
                vh.binding.tvName.setText(activeBooking.getGuest());
                vh.binding.tvName.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_500));
                vh.binding.tvPhone.setText(activeBooking.getGuestPhone());
                vh.binding.tvTime.setText(Util.formatTimeRange(activeBooking.getDate(), activeBooking.getEndDate()));
                vh.binding.tvDate.setText(Util.smallDateFormat.format(activeBooking.getDate()));
            } else if (nextBooking != null) {
                vh.binding.tvName.setText(nextBooking.getGuest());
                vh.binding.tvName.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_800));
                vh.binding.tvPhone.setText(nextBooking.getGuestPhone());
                vh.binding.tvTime.setText(Util.formatTimeRange(nextBooking.getDate(), nextBooking.getEndDate()));
                vh.binding.tvDate.setText(Util.smallDateFormat.format(nextBooking.getDate()));
            } else {
                vh.binding.tvName.setText(R.string.table_is_free);
                vh.binding.tvName.setTextColor(ContextCompat.getColor(requireContext(), R.color.green_700));
            }
        }

		@Override public int getItemCount() {
			// With no hall selected, or a hall without a table list, the list is empty.
			return mViewModel.getSelectedHall() != null && mViewModel.getSelectedHall().getTables() != null
					? mViewModel.getSelectedHall().getTables().size() : 0;
		}

		@Override public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			// The listener is attached and removed with the view's window state. The position is
			// read at click time so it matches the current data, and clicks that land during a
			// layout change (NO_POSITION) are ignored.
			holder.itemView.setOnClickListener(v -> {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && mViewModel.getSelectedHall() != null) {
					Table table = mViewModel.getSelectedHall().getTables().get(position);
					((BookingHostActivity) requireActivity()).showTableBookingDialog(table, 0);
				}
			});
		}

		@Override public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
			super.onViewDetachedFromWindow(holder);
			holder.itemView.setOnClickListener(null);
		}

        class TableViewHolder extends RecyclerView.ViewHolder {
            HolderBookingTableBinding binding;

            TableViewHolder(@NonNull HolderBookingTableBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }

	private void bindTableIcon(HolderBookingTableBinding binding, Table table) {
		// Only person counts 1 to 6 have icons. Any other count leaves whatever image the view
		// already holds, which may come from a recycled row.
		switch (table.getPersonCount()) {
			case 1:
				binding.imageView.setImageResource(R.drawable.ic_table_1);
				break;
			case 2:
				binding.imageView.setImageResource(R.drawable.ic_table_2);
				break;
			case 3:
				binding.imageView.setImageResource(R.drawable.ic_table_3);
				break;
			case 4:
				binding.imageView.setImageResource(R.drawable.ic_table_4);
				break;
			case 5:
				binding.imageView.setImageResource(R.drawable.ic_table_5);
				break;
			case 6:
				binding.imageView.setImageResource(R.drawable.ic_table_6);
				break;
		}
	}

	private Booking findActiveBooking(Table table, List<Booking> bookings) {
		// Active bookings exist only when the displayed day is today. The first booking for this
		// table, in list order, that overlaps the current moment is returned.
		if (bookings == null || !isTodaySelectedDay())
			return null;
		Date now = new Date();
		for (Booking booking : bookings) {
			if (booking.getTableInd() == table.getInd() && booking.overlaps(now))
				return booking;
		}
		return null;
	}

	private Booking findNextBooking(Table table, List<Booking> bookings) {
		if (bookings == null)
			return null;
		Booking result = null;
		// For today the reference is now; for any other day it is that day's start. For example,
		// at 14:00 today, bookings for this table at 12:00 and 18:00 yield 18:00, because 12:00 is
		// before now. For tomorrow, bookings at 18:00 and 12:00 yield 12:00.
		Date compareWith = isTodaySelectedDay() ? new Date() : getSelectedDay();
		for (Booking booking : bookings) {
			if (booking.getTableInd() == table.getInd()
					&& Util.isSameDay(booking.getDate(), compareWith)
					&& !booking.getDate().before(compareWith)) {
				// The strict before() keeps the earlier entry in the list when two bookings start
				// at the same moment.
				if (result == null || booking.getDate().before(result.getDate())) {
					result = booking;
				}
			}
		}
		return result;
	}

	private Date getSelectedDay() {
		// This is the start of the displayed day, used both as the reference for other days and
		// for the today check.
		return Util.startOfDay(getDisplayedSelectedDay());
	}

	private boolean isTodaySelectedDay() {
		return Util.isSameDay(getSelectedDay(), new Date());
	}

	private Date getDisplayedSelectedDay() {
		// When no day has been recorded yet, the view model's selected day is used directly.
		return displayedSelectedDay != null ? Util.copyDate(displayedSelectedDay) : mViewModel.getSelectedDay();
	}
}
