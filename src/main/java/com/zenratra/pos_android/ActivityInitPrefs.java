/*
 * Shows a reduced-size form that collects a login and password and hands them to an AsyncInitPrefs
 * task, prefilling both fields from the default shared preferences on first creation. The start
 * button validates that both fields are non-empty before starting the task. The Enter or Done key
 * on the password field goes through the same path. The demo button starts the task with two null
 * arguments. The running task is held in a static field so a recreated instance can reach it: it
 * is detached when state is saved and reattached when state is restored. The task reports back
 * through showProgress and postResult; success closes the activity, and an error shows a dialog
 * and leaves the form open.
 */
package com.zenratra.pos_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncInitPrefs;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

import org.apache.commons.lang3.StringUtils;

public class ActivityInitPrefs extends AppCompatActivity implements View.OnClickListener, AsyncListener {

    Button mBtnStartInit;
    Button mBtnDemoInit;
    EditText mEditLogin;
    EditText mEditPass;

    /**
     * Static so the reference outlives an activity instance destroyed by a configuration change.
     * It is set on each start and cleared in postResult, so null means no task is pending.
     */
    static AsyncInitPrefs mAsyncInitPrefs;

    View mRootView, mViewProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_prefs);

        // Sizes the window as a dialog-like panel: in landscape 60% of the display width at full
        // height, in portrait full width at 75% of the height, e.g. a 1920x1080 landscape display
        // gives a 1152 px wide window.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setLayout((60 * point.x) / 100, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (75 * point.y) / 100);
        }

        mRootView = findViewById(R.id.view_root);

        mViewProgress = findViewById(R.id.view_progress);
        mViewProgress.setVisibility(View.GONE);

        mEditPass = findViewById(R.id.edit_pass_init);
        mEditLogin = findViewById(R.id.edit_login_init);

        mBtnStartInit = findViewById(R.id.btn_start_init);
        mBtnStartInit.setOnClickListener(this);

        mBtnDemoInit = findViewById(R.id.btn_demo_init);
        mBtnDemoInit.setOnClickListener(this);

        mEditLogin.requestFocus();

        mEditLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboards report IME_ACTION_DONE with a null event, while hardware Enter
                // arrives as a KeyEvent. Only ACTION_DOWN is accepted, so the matching key-up does
                // not move focus a second time.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    mEditPass.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mEditPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    // Submitting from the password field reuses the start-button handler, so the
                    // empty-field checks still apply.
                    onClick(mBtnStartInit);
                    return true;
                }
                return false;
            }
        });

        // Only on first creation: after recreation the system restores the EditText contents, and
        // appending the stored values again would duplicate them.
        if (savedInstanceState == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mEditLogin.append(prefs.getString("CLIENT_LOGIN", ""));
            mEditPass.append(prefs.getString("CLIENT_PASSWORD", ""));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start_init) {
            String login = mEditLogin.getText().toString();
            String pass = mEditPass.getText().toString();
            // Login is checked first, so when both fields are empty only the login field shows the
            // error. Returning early means no task is started.
            if (StringUtils.isEmpty(login)) {
                mEditLogin.setError(getString(R.string.data_not_input));
                return;
            } else if (StringUtils.isEmpty(pass)) {
                mEditPass.setError(getString(R.string.data_not_input));
                return;
            }
            // Each click creates a fresh task and overwrites the static reference, whether or not
            // an earlier one is still pending.
            mAsyncInitPrefs = new AsyncInitPrefs(this, AsyncAction.INIT_APPLICATION_PREFERENCES);
            mAsyncInitPrefs.execute(login, pass);
        } else if (id == R.id.btn_demo_init) {
            mAsyncInitPrefs = new AsyncInitPrefs(this, AsyncAction.INIT_APPLICATION_PREFERENCES);
            mAsyncInitPrefs.execute(null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with onAttached in onRestoreInstanceState: the task is let go from the old
        // instance here and given the new one there, via the shared static reference.
        if (mAsyncInitPrefs != null) {
            mAsyncInitPrefs.onDetached();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mAsyncInitPrefs != null) {
            mAsyncInitPrefs.onAttached(this);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        // Only the text fields are disabled while the task runs.
        mEditLogin.setEnabled(!show);
        mEditPass.setEnabled(!show);
        mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult asyncResult) {
        // Cleared before handling the outcome, so a later save/restore cycle does not reattach a
        // task that has already finished.
        mAsyncInitPrefs = null;
        String error = asyncResult.getError() != null
                ? asyncResult.getError().getLocalizedMessage() : null;
        if (error != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            return;
        }
        // Closes without setting a result code.
        finish();
    }
}
