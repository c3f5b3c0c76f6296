/*
 * Lets the user pick a hall from the BookingViewModel shared across the activity, inside a dialog.
 * onCreateView builds the list and close button. onActivityCreated gets the shared view model and
 * observes both the hall list and the selected hall, redrawing every row and the empty state when
 * either changes. Rows read halls straight from the view model through getHalls, so the adapter
 * keeps no copy of its own. Tapping a row makes that hall the selected one and closes the dialog,
 * and onStart sizes the window to a share of the screen.
 */
package com.zenratra.booking.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.databinding.BookingHallDialogBinding;
import com.zenratra.booking.databinding.HolderBookingHallBinding;

import java.util.Collections;
import java.util.List;

public class BookingHallDialog extends AppCompatDialogFragment {
    public static final String TAG = "BookingHallDialog";

    /**
     * Set to null in onDestroyView, so every callback that can run after that checks it before
     * touching views.
     */
    private BookingHallDialogBinding binding;
    private BookingViewModel mViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = BookingHallDialogBinding.inflate(inflater, container, false);

        binding.rvHalls.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        binding.rvHalls.setAdapter(new HallAdapter());
        binding.ivClose.setOnClickListener(view -> dismiss());

        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so the factory only runs when no BookingViewModel exists there
        // yet; otherwise the existing instance is returned. The cast requires the Application to
        // be a SqlExecutionHelper.
        mViewModel = new ViewModelProvider(requireActivity(), new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                //noinspection unchecked
                return (T) new BookingViewModel((SqlExecutionHelper) requireActivity().getApplication());
            }
        }).get(BookingViewModel.class);

        // A hall-list change and a selection change both need a full rebind, because each row's
        // highlight depends on the selected hall.
        mViewModel.getHallList().observe(getViewLifecycleOwner(), sd -> {
            if (binding != null && binding.rvHalls.getAdapter() != null) {
                binding.rvHalls.getAdapter().notifyDataSetChanged();
                renderState();
            }
        });
        mViewModel.getSelectedHallLiveData().observe(getViewLifecycleOwner(), hall -> {
            if (binding != null && binding.rvHalls.getAdapter() != null) {
                binding.rvHalls.getAdapter().notifyDataSetChanged();
                renderState();
            }
        });
        // Drawn once directly so the empty state is correct even when the hall list has no value
        // yet and the observer has nothing to deliver.
        renderState();
    }

    private void renderState() {
        if (binding == null) return;
        boolean isEmpty = getHalls().isEmpty();
        binding.emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        binding.rvHalls.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * A missing view model or a null list value both give an empty list, so getItemCount returns 0
     * before onActivityCreated has run.
     */
    private List<Hall> getHalls() {
        List<Hall> halls = mViewModel != null ? mViewModel.getHallList().getValue() : null;
        return halls != null ? halls : Collections.emptyList();
    }

    /**
     * Halls are matched by getInd, not by identity, so a reloaded Hall object with the same index
     * still counts as selected. A null on either side never matches.
     */
    private boolean isSelectedHall(@Nullable Hall hall) {
        Hall selected = mViewModel != null ? mViewModel.getSelectedHall() : null;
        return selected != null && hall != null && selected.getInd() == hall.getInd();
    }

    /**
     * Tapping the hall that is already selected skips setSelectedHall, so selection observers do
     * not fire again; the dialog closes either way.
     */
    private void applyHallSelection(@Nullable Hall hall) {
        if (hall == null || mViewModel == null) return;
        if (!isSelectedHall(hall)) {
            mViewModel.setSelectedHall(hall);
        }
        dismiss();
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (dialog.getWindow() != null) {
                // Multiplying before the integer division keeps precision. For example, a
                // 1080x2400 portrait screen gives 92*1080/100 = 993 by 68*2400/100 = 1632 pixels.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    dialog.getWindow().setLayout(48 * size.x / 100, 78 * size.y / 100);
                else dialog.getWindow().setLayout(92 * size.x / 100, 68 * size.y / 100);

                // A transparent window background lets the layout's own background and shape show
                // instead of the default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setGravity(Gravity.CENTER);
            }
        }
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    private class HallAdapter extends RecyclerView.Adapter<HallAdapter.HallViewHolder> {
        @NonNull
        @Override
        public HallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HallViewHolder(HolderBookingHallBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HallViewHolder holder, int position) {
            // The position indexes the live view-model list. The observers call
            // notifyDataSetChanged whenever that list changes, which keeps positions valid.
            Hall hall = getHalls().get(position);
            boolean selected = isSelectedHall(hall);

            holder.binding.tvName.setText(hall.getName());
            holder.binding.tvMeta.setText(getString(R.string.booking_hall_tables, hall.getTables().size()));
            holder.binding.tvSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.binding.getRoot().setStrokeColor(ContextCompat.getColor(requireContext(),
                    selected ? R.color.primary : R.color.grey_300));
            holder.binding.getRoot().setCardBackgroundColor(ContextCompat.getColor(requireContext(),
                    selected ? R.color.green_50 : R.color.white));
            // The listener captures the hall bound at this moment, and every rebind replaces it.
            holder.binding.getRoot().setOnClickListener(view -> applyHallSelection(hall));
        }

        @Override
        public int getItemCount() {
            return getHalls().size();
        }

        class HallViewHolder extends RecyclerView.ViewHolder {
            private final HolderBookingHallBinding binding;

            HallViewHolder(@NonNull HolderBookingHallBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
