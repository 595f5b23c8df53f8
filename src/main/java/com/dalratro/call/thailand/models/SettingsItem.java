package com.dalratro.call.thailand.models;

import android.view.View;

/**
 * An immutable settings row holding id, title and icon ints plus a click action, all set at
 * construction.
 */
public class SettingsItem {



  public final int Id;
  public final int Title;
  public final int Icon;
  public final View.OnClickListener Action;



  public SettingsItem(int id, int title, int icon, View.OnClickListener onAction) {
    this.Id= id;
    this.Title= title;
    this.Icon= icon;
    this.Action= onAction;
  }



}
