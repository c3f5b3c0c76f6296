/*
 * Lets the user pick a table from a grid in which plain String entries are hall headers that take
 * a whole row and Table entries are one cell each. On first start a static AsyncTable task loads
 * the list; after recreation the list comes back from the saved bundle, and the task, if still
 * running, is reattached. Tapping a table returns it to the caller under the Table extra and
 * closes the activity. While loading, the progress view is shown and the grid is disabled.
 */
package com.zenratra.pos_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncTable;
import com.zenratra.pos_android.data.Table;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ActivityCafeTable extends AppCompatActivity implements AsyncListener {

    /**
     * Read from resources in onCreate, so the value can differ by configuration; the span lookup
     * uses it for header width.
     */
    private static int COLUMNS_COUNT;

    /**
     * Private static async task references
     */
    static AsyncTable mAsyncTable;

    Table             mTable;
    View mViewProgress;
    AdapterTable      mAdapterTable;
    RecyclerView mRvTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.applyClientTheme(this, null, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cafe_table);
        // Forces the window to fill the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // init data
        COLUMNS_COUNT = getResources().getInteger(R.integer.table_columns_count);

        mViewProgress = findViewById(R.id.view_progress);
        mViewProgress.setVisibility(View.GONE); // on init
        mAdapterTable = new AdapterTable();
        mRvTable = findViewById(R.id.rv_table);
        mRvTable.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), COLUMNS_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A String header spans all columns, and a Table takes one; for example, with 3
                // columns a header returns 3. The Object cast lets instanceof String compile
                // against the Parcelable-typed list.
                if((Object) mAdapterTable.getData().get(position) instanceof String){
                    return COLUMNS_COUNT;
                } else {
                    return 1;
                }
            }
        });

        mRvTable.setLayoutManager(layoutManager);
        mRvTable.setAdapter(mAdapterTable);

        if (savedInstanceState != null) {
            ArrayList<Parcelable> listData = savedInstanceState.getParcelableArrayList("ListData");
            // The saved list may be null if loading was still running; setData then leaves the
            // grid empty until the reattached task posts its result.
            mAdapterTable.setData(listData);
        } else {
            // First start
            mAsyncTable = new AsyncTable(ActivityCafeTable.this, AsyncAction.LOAD_TABLE);
            mAsyncTable.execute();
        }
    }

    /**
     * Save current state
     *
     * @param outState - bundle to save
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // On a configuration change the static task is detached before saving and reattached on
        // restore. If loading has not finished, the saved list is null, the grid stays empty, and
        // the reattached task fills it.
        if (mAsyncTable != null && isChangingConfigurations()) mAsyncTable.onDetached();

        // The whole mixed list of headers and tables is saved, so recreation does not need to load
        // it again.
        outState.putParcelableArrayList("ListData", mAdapterTable.getData());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mAsyncTable != null) mAsyncTable.onAttached(this);
    }

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mRvTable.setEnabled(!show);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // Cleared first so that a finished task is not reattached after the next recreation.
        mAsyncTable = null;

        if (result.getError() != null) {
            String message = result.getError().getLocalizedMessage();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
        } else {
            Object[] results = null;

            if (result.getResult() != null) {
                results = (Object[]) result.getResult();
            }

            switch (action) {
                case LOAD_TABLE:
                    // The first element of the result array holds the loaded list of hall names
                    // and tables, in display order.
                    ArrayList<Parcelable> tableList = (ArrayList<Parcelable>) results[0];
                    mAdapterTable.setData(tableList);
                    break;
            }
        }
    }

    /**
     * Return references to activity
     *
     * @return - activity
     */
    @Override
    public Context getContext() {
        return this;
    }

    public class AdapterTable extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types
         */
        final static int TYPE_HEADER  = 0;
        final static int TYPE_REGULAR = 1;

        /**
         * Variables
         */
        ArrayList<Parcelable> mListTable = null;
        /**
         * One shared table icon, built once, is used for every table cell.
         */
        Bitmap mImageTable;

        /**
         * Constructor
         */
        AdapterTable() {
            mImageTable = Util.drawableToBitmap(ActivityCafeTable.this.getDrawable(R.drawable.ic_meeting));
        }

        /**
         * Set data to adapter
         *
         * @param newitemList - list of item
         */
        public void setData(ArrayList<Parcelable> newitemList) {
            // Replaces the list by reference and redraws the whole grid; a null list shows
            // nothing.
            mListTable = newitemList;
            notifyDataSetChanged();
        }

        /**
         * Return current data
         *
         * @return - tables with headers
         */
        public ArrayList<Parcelable> getData() {
            return mListTable;
        }


        @Override
        public int getItemCount() {
            // The list is null until loading finishes or a non-empty state is restored, so the
            // count is 0 until then.
            if (mListTable != null) {
                return mListTable.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {

            // The view type follows the same String test as the span lookup, so header rows and
            // full-width spans always match.
            if((Object) getData().get(position) instanceof String){
                return TYPE_HEADER;
            } else {
                return TYPE_REGULAR;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int rowType) {
            if (rowType == TYPE_HEADER) {
                View listItem = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.holder_simple_header, viewGroup, false);
                return new ViewHolderHeader(listItem);
            } else {
                View listItem = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.holder_table, viewGroup, false);
                return new ViewHolderTable(listItem);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Init temp variables
            TextView tvFullText;


            // Switch type
            if(holder instanceof ViewHolderTable) {

                // Cast holder
                ViewHolderTable viewHolderTable = (ViewHolderTable) holder;

                // Init cast row
                Table table = (Table) mListTable.get(position);

                // Set Image table
                viewHolderTable.ivImage.setImageBitmap(mImageTable);

                // Set name waiter
                viewHolderTable.tvWaiters.setText(StringUtils.defaultIfEmpty(table.waiters(), "-"));

                // Set TextNumberTable
                viewHolderTable.tvTableName.setText(table.name() + ((table.billQty() > 0) ? (" " + getString(R.string.bills_qty, table.billQty())) : ""));
            } else {
                tvFullText = ((ViewHolderHeader) holder).tvText;
                // Header rows show the hall prefix followed by the String entry itself.
                tvFullText.setText(getString(R.string.hall) + ": " + mListTable.get(position));
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // The position is read when the view attaches, and the listener is cleared on detach,
            // so a recycled view never keeps an old position.
            int position = holder.getAdapterPosition();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header taps do nothing; a table tap returns that table as the result and
                    // closes the picker.
                    if(holder instanceof ViewHolderTable) {
                        mTable = (Table) mListTable.get(position);
                        setResult(Activity.RESULT_OK, new Intent().putExtra("Table", mTable));
                        finish();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }


        /**
         * Class ViewHolderTable
         */
        public class ViewHolderTable extends RecyclerView.ViewHolder {

            /**
             * Variables
             */
            ImageView ivImage;
            TextView tvWaiters;
            TextView tvTableName;

            /**
             * Holder
             *
             * @param itemView - view
             */
            ViewHolderTable(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivImageTable);
                tvWaiters = itemView.findViewById(R.id.tvNameWaiter);
                tvTableName = itemView.findViewById(R.id.tvNumberTable);
            }
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            /**
             * Variables
             */
            TextView tvText;

            /**
             * Holder
             *
             * @param itemView - view
             */
            ViewHolderHeader(View itemView) {
                super(itemView);
                tvText = itemView.findViewById(R.id.tv_text);
            }
        }
    }
}
