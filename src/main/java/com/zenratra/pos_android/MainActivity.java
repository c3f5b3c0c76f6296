/*
 * Login screen: a typed code, or null from the start button, goes to a background AsyncAuth task,
 * and the task's result opens the screen for the user's client type. The task is kept in a static
 * field so that an activity recreated while the task runs hands itself to the task through
 * onAttached, while onDestroy calls onDetached. As the listener, the activity implements
 * showProgress and postResult. postResult either shows an error on the code field or routes the
 * user through open. The options menu opens the preferences screen and toggles a saved global
 * screen orientation.
 */
package com.zenratra.pos_android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenratra.booking.BookingHostActivity;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncAuth;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.databinding.DialogActivityChoiceBinding;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

/**
 * The launcher: logs a user in by card code (or, on the demo database, as its admin) and opens the
 * screen of the user's type.
 */
public class MainActivity extends AppCompatActivity implements AsyncListener {

    /**
     * The field is static so a running task outlives one activity instance across recreation. It
     * is null when no login is pending, because postResult resets it.
     */
    static AsyncAuth mAsyncAuth;

    TextInputLayout mTiEditPass;
    TextInputEditText mEditPass;
    View mBtnLogin, mBtnStart, mViewProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        mTiEditPass = findViewById(R.id.ti_edit_pass);
        mEditPass = findViewById(R.id.edit_pass);
        mViewProgress = findViewById(R.id.view_progress);
        mBtnLogin = findViewById(R.id.Button_login);
        mBtnLogin.setOnClickListener(v -> login(String.valueOf(mEditPass.getText())));
        mBtnStart = findViewById(R.id.Button_start);
        // No code: AsyncAuth logs in as the demo database's admin.
        mBtnStart.setOnClickListener(v -> login(null));
        // Only a task that has not reached FINISHED is handed the new instance.
        if (mAsyncAuth != null && mAsyncAuth.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncAuth.onAttached(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs in onResume rather than onCreate, so visibility is re-evaluated each time the
        // activity returns to the foreground, for example after the preferences screen opened from
        // the menu.
        mBtnStart.setVisibility(App.isDemoDatabaseConnection() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (mAsyncAuth != null) {
            // Only this instance is detached; the static task itself is kept for the next
            // instance.
            mAsyncAuth.onDetached(this);
        }
        super.onDestroy();
    }

    void login(String code) {
        mTiEditPass.setError(null);
        // A new task is created for each attempt, as an AsyncTask can be executed only once; the
        // static field is overwritten with it.
        mAsyncAuth = new AsyncAuth(this, AsyncAction.AUTH);
        mAsyncAuth.execute(code);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.auth, menu);
        menu.findItem(R.id.action_change_orientation).setTitle(getString(R.string.display_orientation_S,
                getString(App.GLOBAL_SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        ? R.string.landscape : R.string.portrait)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_init_prefs) {
            startActivity(new Intent(this, ActivityInitPrefs.class));
            return true;
        } else if (item.getItemId() == R.id.action_change_orientation) {
            // Flips the setting: any value other than landscape becomes landscape, and landscape
            // becomes portrait. The new value is saved in the default shared preferences.
            boolean landscape = App.GLOBAL_SCREEN_ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            App.GLOBAL_SCREEN_ORIENTATION = landscape
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt(AC.PREF_GLOBAL_SCREEN_ORIENTATION, App.GLOBAL_SCREEN_ORIENTATION).apply();
            // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the item title shows
            // the newly stored orientation.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // Both login buttons are disabled while progress shows, so no second attempt can be
        // started from them meanwhile.
        mBtnLogin.setEnabled(!show);
        mBtnStart.setEnabled(!show);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // The task is done, so the static reference is dropped before the outcome is handled.
        mAsyncAuth = null;
        if (result.getError() != null) {
            mTiEditPass.setError(result.getError().getLocalizedMessage());
            return;
        }
        // A successful result is an array holding the User at index 0 and the layout widths at
        // index 1. The code field is cleared before navigating.
        Object[] data = (Object[]) result.getResult();
        mEditPass.setText(null);
        open((User) data[0], (ContentValues) data[1], ((User) data[0]).typex());
    }

    /** Opens the screen of the given client type for the user. */
    void open(User user, ContentValues layoutWidths, String type) {
        // Types match without regard to case. The pos and boutique types open the same activity
        // and are the only ones given the layout widths; cafe receives only the user.
        if (AC.CLIENT_TYPE_POS.equalsIgnoreCase(type) || AC.CLIENT_TYPE_BOUTIQUE.equalsIgnoreCase(type)) {
            startActivity(new Intent(this, ActivityPos.class)
                    .putExtra("User", user).putExtra("LayoutWidths", layoutWidths));
        } else if (AC.CLIENT_TYPE_CAFE.equalsIgnoreCase(type)) {
            startActivity(new Intent(this, ActivityCafe.class).putExtra("User", user));
        } else if (AC.CLIENT_TYPE_CHOOSE.equalsIgnoreCase(type)) {
            showChoice(user, layoutWidths);
        } else if (AC.CLIENT_TYPE_WAREHOUSE.equalsIgnoreCase(type)) {
            Toast.makeText(this, getString(R.string.will_be_implemented), Toast.LENGTH_SHORT).show();
        } else {
            // Any other type, null included, shows an error on the code field and nothing opens.
            mTiEditPass.setError(getString(R.string.activity_choice_unknown_type_S, type));
        }
    }

    void showChoice(User user, ContentValues layoutWidths) {
        DialogActivityChoiceBinding binding = DialogActivityChoiceBinding.inflate(getLayoutInflater());
        AlertDialog dialog = new AlertDialog.Builder(this).setView(binding.getRoot()).show();
        binding.btnActivityChoicePos.setOnClickListener(v -> choose(dialog, user, layoutWidths, AC.CLIENT_TYPE_POS));
        binding.btnActivityChoiceCafe.setOnClickListener(v -> choose(dialog, user, layoutWidths, AC.CLIENT_TYPE_CAFE));
        binding.btnActivityChoiceBoutique.setOnClickListener(v -> choose(dialog, user, layoutWidths, AC.CLIENT_TYPE_BOUTIQUE));
        binding.btnActivityChoiceWarehouse.setOnClickListener(v -> choose(dialog, user, layoutWidths, AC.CLIENT_TYPE_WAREHOUSE));
        // Booking skips open and starts its host activity directly, passing neither the user nor
        // the layout widths; cancel only closes the dialog.
        binding.btnActivityChoiceBooking.setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, BookingHostActivity.class));
        });
        binding.btnActivityChoiceCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /** The chosen type replaces the user's, as the screens and their themes read it from the user. */
    void choose(AlertDialog dialog, User user, ContentValues layoutWidths, String type) {
        dialog.dismiss();
        // App.CLIENT_TYPE is updated before open runs. Picking warehouse here still ends in the
        // toast in open, not in a new screen.
        App.CLIENT_TYPE = type;
        open(User.create(user.id(), user.name(), user.level(), user.pass(), user.kasm(), type, user.print2(),
                user.isEtax(), user.isPrintQuest(), user.prroConfList(), user.scalesConf(),
                user.andr_liqpay_enable(), user.andr_liqpay_private(), user.andr_liqpay_public(),
                user.andr_liqpay_desc()), layoutWidths, type);
    }
}
