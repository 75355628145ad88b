/*
 * Binds UnLoginHomeActivity's login and register buttons. inject looks up both required views,
 * stores them in the activity's fields and routes their clicks to login() and register(); reset
 * sets the fields back to null. The text passed to findRequiredView describes the binding in the
 * error raised when a view is missing.
 */
package com.talderex.group.app;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.group.R;

public class UnLoginHomeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.group.app.UnLoginHomeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_login, "field 'mLogin' and method 'login'");
    target.mLogin = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.login();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_register, "field 'mRegister' and method 'register'");
    target.mRegister = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.register();
        }
      });
  }

  public static void reset(com.talderex.group.app.UnLoginHomeActivity target) {
    target.mLogin = null;
    target.mRegister = null;
  }
}
