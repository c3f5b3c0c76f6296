/*
 * Publishes StateData updates through LiveData's postValue, so these methods can be called from
 * background threads. Loading, error and complete carry forward the data of the value currently
 * held; success replaces it.
 */
package com.zenratra.booking.util;

import androidx.lifecycle.MutableLiveData;

public class StateLiveData<T> extends MutableLiveData<StateData<T>> {

    public StateLiveData() {
        super();
    }

    public void postLoading() {
        postValue(new StateData<T>(getValue() != null ? getValue().getData() : null).loading());
    }

    public void postError(Throwable error) {
        postValue(new StateData<T>(getValue() != null ? getValue().getData() : null).error(error));
    }

    public void postSuccess(T data) {
        postValue(new StateData<T>().success(data));
    }

    public void postComplete() {
        postValue(new StateData<T>(getValue() != null ? getValue().getData() : null).complete());
    }
}
