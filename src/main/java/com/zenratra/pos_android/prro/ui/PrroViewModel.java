/*
 * Holds the user given at construction, publishes a list of that user's PrroConf entries through
 * state live data, and keeps whichever entry the caller selects.
 */
package com.zenratra.pos_android.prro.ui;

import androidx.lifecycle.ViewModel;

import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.state.MutableStateLiveData;
import com.zenratra.pos_android.state.StateLiveData;

import java.util.ArrayList;
import java.util.List;

public class PrroViewModel extends ViewModel {
  User user;
  PrroConf selectedPrro;
  MutableStateLiveData<List<PrroConf>> prroConfList;

  public User getUser() {
    return user;
  }

  public StateLiveData<List<PrroConf>> getPrroConfList() {
    return prroConfList;
  }

  public PrroViewModel(User user){
    this.user = user;
    prroConfList = new MutableStateLiveData<>();
    loadPrroConfList(user);
  }

  /**
   * A null user or a null list gives an empty list instead of null, so observers always get a
   * success state that holds a list. The method reads its argument, not the stored user field, and
   * never replaces that field.
   */
  public void loadPrroConfList(User user) {
    List<PrroConf> list;
    if (user == null || user.prroConfList() == null) {
      list = new ArrayList();
    } else {
      list = new ArrayList<>(user.prroConfList());
    }
    prroConfList.setSuccess(list);
  }

  public void getSelectedPrroState() {}

  public PrroConf getSelectedPrro() {
    return selectedPrro;
  }

  public void selectPrro(PrroConf conf) {
    selectedPrro = conf;
  }
}
