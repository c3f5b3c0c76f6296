/*
 * Pairs a value of type T with a lifecycle State and a StateChanging record. loading, success and
 * error change this instance in place and return it for chaining.
 */
package com.zenratra.pos_android.state;

public class StateData<T> {

  private StateChanging changing;

  public StateChanging getStateChanging() {
    return changing;
  }

  /**
   * Each transition method attaches a change that is already happening, so this is true right
   * after any of them until complete() is called on that change.
   */
  public boolean isStateChanging() {
    return changing != null && changing.isHappening();
  }

  private State state;

  public enum State {
    CREATED,
    SUCCESS,
    ERROR,
    LOADING
  }

  public State getState() {
    return state;
  }

  private T data;

  public StateData() {
    this.data = null;
    this.state = State.CREATED;
  }

  public StateData(T data) {
    this.state = State.CREATED;
    this.data = data;
  }

  public StateData loading() {
    state = State.LOADING;
    changing = new StateChanging();
    return this;
  }

  public StateData success(T data) {
    return success(data, null);
  }

  public StateData success(T data, StateChanging changing) {
    this.state = State.SUCCESS;
    this.data = data;
    this.changing = changing != null ? changing : new StateChanging();
    return this;
  }

  /**
   * Like loading, error keeps the existing data and carries only the message in the change record.
   */
  public StateData error(String message) {
    this.state = State.ERROR;
    this.changing = new StateChanging(message);
    return this;
  }
  public T getData() {
    return data;
  }

}
