package com.zenratra.pos_android.async;

import android.os.AsyncTask;

import com.zenratra.pos_android.util.MyAsyncTaskResult;

/** Loads the cafe tables for ActivityCafeTable; issue 10 writes it. */
public class AsyncTable extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    AsyncAction mAction;
    AsyncListener mListener;

    public AsyncTable(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    public void onDetached() {
        mListener = null;
    }

    public void onAttached(AsyncListener listener) {
        mListener = listener;
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        return new MyAsyncTaskResult<>(new UnsupportedOperationException("LOAD_TABLE"));
    }
}
