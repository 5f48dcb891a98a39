/*
 * Describes one navigation entry: its title and icon resources, the Fragment class it opens, and a
 * position index. It starts enabled, and items sort ascending by index.
 */
package com.galnotro.maa.ui;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class NavigationItem implements Comparable<NavigationItem> {

  int iconResId;
  int titleId;
  Class<? extends Fragment> fragmentClass;
  private int index;
  boolean enabled;

  public NavigationItem(int titleId, int iconResId, int index, Class<? extends Fragment> fragmentClass) {
    this.iconResId = iconResId;
    this.titleId = titleId;
    this.index = index;
    this.fragmentClass = fragmentClass;
    this.enabled = true;
  }

  @Override
  public int compareTo(@NonNull NavigationItem another) {
    return index - another.index;
  }
}
