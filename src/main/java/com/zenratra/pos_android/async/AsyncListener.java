package com.zenratra.pos_android.async;

import android.content.Context;

import com.zenratra.pos_android.util.MyAsyncTaskResult;

/** The screen an async task reports to. */
public interface AsyncListener {
    Context getContext();

    void showProgress(AsyncAction action, boolean show);

    void postResult(AsyncAction action, MyAsyncTaskResult result);
}
