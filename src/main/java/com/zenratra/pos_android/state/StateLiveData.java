/*
 * Publishes StateData through LiveData and builds a new StateData for every transition instead of
 * changing the current one. Loading and error carry over the current data, or null when nothing
 * was set, while success replaces it. The post methods go through postValue, which can be called
 * from any thread. The set methods go through setValue, which must run on the main thread.
 */
package com.zenratra.pos_android.state;

import androidx.lifecycle.LiveData;

public class StateLiveData<T> extends LiveData<StateData<T>> {

  public StateLiveData() {
    super();
  }

  public StateLiveData(T data) {
    super(new StateData<>(data));
  }

  protected void postLoading() {
    postValue((new StateData<>(getValue() != null ? getValue().getData() : null)).loading());
  }

  protected void setLoading() {
    setValue((new StateData<>(getValue() != null ? getValue().getData() : null)).loading());
  }

  protected void postError(String error) {
    postValue((new StateData<>(getValue() != null ? getValue().getData() : null)).error(error));
  }

  protected void setError(String error) {
    setValue((new StateData<>(getValue() != null ? getValue().getData() : null)).error(error));
  }

  protected void postSuccess(T data) {
    postValue((new StateData<T>()).success(data));
  }

  protected void postSuccess(T data, StateChanging changing) {
    postValue((new StateData<T>()).success(data, changing));
  }

  protected void setSuccess(T data) {
    setValue((new StateData<T>()).success(data));
  }

}
