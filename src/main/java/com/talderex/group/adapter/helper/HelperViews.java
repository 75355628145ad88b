/*
 * Bundle of optional views a helper hands to its list screen; null fields are simply absent.
 */
package com.talderex.group.adapter.helper;

import android.view.View;

/**
 * 这个类输出了与用户交互时所需要的辅助布局
 */
public class HelperViews {
  /**
   * 展现所有回应的 view
   */
  public View popCommentsView;
  public View navigationBar;
  public View bottomBar;
  public View listFooterView;
  public View listHeaderView;
  public View listEmptyView;
}
