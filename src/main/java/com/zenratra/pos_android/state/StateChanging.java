/*
 * Describes a change that goes with a state: an optional message and parameter map, marked as
 * happening from construction until complete() clears both and sets the flag false.
 */
package com.zenratra.pos_android.state;

import java.util.HashMap;

public class StateChanging {

  private String message;

  public String getMessage() {
    return message;
  }

  private HashMap<String, Object> params;

  public HashMap<String, Object> getParams() {
    return params;
  }

  private boolean isHappening;

  public boolean isHappening() {
    return this.isHappening;
  }

  public StateChanging() {
    this(null, null);
  }

  public StateChanging(String message) {
    this(message, null);
  }

  public StateChanging(String message, HashMap<String, Object> params) {
    this.message = message;
    this.params = params;

    this.isHappening = true;
  }

  public void complete() {
    this.message = null;
    this.params = null;

    this.isHappening = false;
  }

}
