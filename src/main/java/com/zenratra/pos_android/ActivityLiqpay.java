/*
 * Shows a payment screen for one bill. It prints the bill total and loads an image from a web
 * script whose query string carries the database and payment parameters. A Timer polls the
 * database every five seconds through Repo.check_liqpay until that check answers OK. An OK answer
 * sets the LIQPAY_OK result and finishes the activity. The cancel button and Back finish with
 * CARD_GOODS_CANCEL, and the Timer is cancelled in onDestroy. The class also acts as an
 * AsyncListener, showing errors in a long-lived Snackbar and reacting to a CHECK_LIQPAY result.
 */
package com.zenratra.pos_android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPosPay;
import com.zenratra.pos_android.async.Repo;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.sql.Connection;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLiqpay extends AppCompatActivity implements View.OnClickListener, AsyncListener {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * LIQPAY_OK and CARD_GOODS_CANCEL are result codes passed to setResult, so the calling
     * activity must compare against these same values.
     */
    private static final int LIQPAY_OK = 777;
    private static final int CARD_GOODS_CANCEL = 1006;
    private Button cancelButton;
    private Button nextButton;
    AutoCompleteTextView postSpin;

    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onBackPressed() {
        // Back reports the same cancellation code as the cancel button.
        setResult(CARD_GOODS_CANCEL);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The Timer exists only once onCreate has reached its creation. cancel stops further ticks
        // but does not interrupt a check that is already running.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        Intent startIntent = getIntent();
        User mUser = (startIntent != null) ? startIntent.getParcelableExtra("User") : null;
        Util.applyClientTheme(this,  mUser, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liqpay);

        mViewProgress = findViewById(R.id.view_progress);
        mViewProgress.setVisibility(View.GONE);

        final Intent intent = getIntent();
        // Both the User and Bill extras are required: bill is dereferenced immediately and user
        // when the query string is built.
        User user = intent.getParcelableExtra("User");
        final BillHeader bill = intent.getParcelableExtra("Bill");
        ((TextView) findViewById(R.id.tv_sum)).setText(getString(R.string.sum) + ":" + bill.sumTotal() + " грн");
        this.mViewProgress = this.findViewById(R.id.view_progress);
        this.mViewProgress.setVisibility(View.GONE);

        // Each tick starts a worker thread and joins it, so the Timer thread blocks until that
        // check ends. With scheduleAtFixedRate, a check that overruns five seconds makes the
        // following ticks run back-to-back to catch up.
        timer = new Timer();
        TimerTask hourlyTask = new TimerTask() {
            @Override
            public void run() {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The connection is opened lazily on the first tick and kept in a
                            // field for reuse. If it is still null the tick throws, the exception
                            // is only printed, and the next tick tries again.
                            if (conn == null) {
                                conn = App.getDatabaseConnection();
                            }

                            if (conn == null) {
                                throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
                            }
                            // The payment is looked up under "arm_" plus the bill number, e.g.
                            // bill 42 is checked as "arm_42". Any first element other than a
                            // case-insensitive "OK" leaves polling running.
                            Object[] result = Repo.getInstance().check_liqpay(conn, "arm_" + bill.number());
                            String res = (String) result[0];
                            if (res.equalsIgnoreCase("OK")) {
                                setResult(LIQPAY_OK);
                                ActivityLiqpay.this.finish();
                            }

                            return;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        // schedule the task to run starting now and then every 5s...
        timer.scheduleAtFixedRate(hourlyTask, 0l, 5 * 1000);


        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Landscape uses 60% of the display width at full height; portrait uses full width at 90%
        // of the height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setLayout((60 * point.x) / 100, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (90 * point.y) / 100);
        }

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);


        ImageView imageView = findViewById(R.id.prod_pict);


        // The server parameter is "ps" when DB_URL does not contain the substring "195" and "our"
        // when it does.
        String server = "";
        if (App.DB_URL.indexOf("195") == -1) {
            server = "ps";
        } else {
            server = "our";
        }
        // The text values are passed through Uri.encode; the bill total and number are appended as
        // they are.
        String url = "https://pos-vendor.example/liqpay3.php?db=" + Uri.encode(App.DB_DB) + "&rsum=" + bill.sumTotal() + "&server=" + server
                + "&dbuser=" + Uri.encode(App.DB_USER)
                + "&dbpass=" + Uri.encode(App.DB_PASS)
                + "&cnum=" + bill.number()
                + "&lqpub=" + Uri.encode(user.andr_liqpay_public())
                + "&lqpriv=" + Uri.encode(user.andr_liqpay_private())
                + "&lqdesc=" + Uri.encode(user.andr_liqpay_desc());

        // NO_CACHE and NO_STORE make every opening fetch the image from the network without
        // keeping a copy. The same drawable is shown while loading and on failure.
        Picasso.get()
                .load(url)
                .placeholder(R.drawable.ic_no_photo) // if not found == no image
                .error(R.drawable.ic_no_photo)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(imageView);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            setResult(CARD_GOODS_CANCEL);
            finish();
        }
    }


    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. It falls back to
     * uri.getPath() when the query returns no cursor or the column value is null or empty.
     */
    public String getPath(Uri uri) {

        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String result = null;

        if (cursor == null) {
            result = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndexOrThrow(projection[0]);
            result = cursor.getString(idx);
            cursor.close();
        }

        if (result == null || result.isEmpty()) {
            result = uri.getPath();
        }
        return result;

    }

    /**
     * The indefinite Snackbar is immediately given a 14000 ms duration; text is white, centred and
     * allowed up to five lines on a dark-grey bar.
     */
    void showerror(String errorMessage) {

        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_INDEFINITE)
                .setDuration(14000);

        View sbView = snackBar.getView();
        sbView.setBackgroundColor(Color.DKGRAY);
        int maxLines = 5;
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(maxLines);
        textView.setTextColor(Color.WHITE);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        snackBar.show();
    }

    /**
     * Used only by the polling threads and kept across ticks.
     */
    Connection conn;
    private Timer timer;
    static AsyncPosPay mAsyncPay;
    Toolbar toolbar;

    public Context getContext() {
        return this;
    }

    View mViewProgress;

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult asyncResult) {
        String error = asyncResult.getError() != null
                ? asyncResult.getError().getLocalizedMessage() : null;
        if (error != null) {
            showerror(error);
            return;
        }

        // Errors are handled before this, so result is read only for successful outcomes;
        // CHECK_LIQPAY expects its first element to be the status string.
        Object[] result = asyncResult.getResult() != null
                ? (Object[]) asyncResult.getResult() : null;
        switch (action) {
            case CHECK_LIQPAY:
                String res = (String) result[0];
                if (res.equalsIgnoreCase("OK")) {
                    setResult(CARD_GOODS_CANCEL);
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

}
