/*
 * Exposes the protected state setters of StateLiveData as public methods, each a plain call to the
 * superclass. This lets an owner change state while observers hold only the read-only
 * StateLiveData type.
 */
package com.zenratra.pos_android.state;

public class MutableStateLiveData<T> extends StateLiveData<T> {

  public MutableStateLiveData() {
    super();
  }

  public MutableStateLiveData(T data) {
    super(data);
  }

  @Override
  public void postLoading() {
    super.postLoading();
  }

  @Override
  public void setLoading() {
    super.setLoading();
  }

  @Override
  public void postError(String error) {
    super.postError(error);
  }

  @Override
  public void setError(String error) {
    super.setError(error);
  }

  @Override
  public void postSuccess(T data) {
    super.postSuccess(data);
  }

  @Override
  public void postSuccess(T data, StateChanging changing) {
    super.postSuccess(data, changing);
  }

  @Override
  public void setSuccess(T data) {
    super.setSuccess(data);
  }

}
