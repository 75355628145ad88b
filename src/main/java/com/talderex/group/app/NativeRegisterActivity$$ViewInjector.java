/*
 * Binds the register screen's views to NativeRegisterActivity's fields and click handlers, and
 * clears those fields again. inject must run after the activity's layout is set, because every
 * lookup goes through the finder against source.
 */
package com.talderex.group.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.group.R;

/**
 * View injector.
 */
public class NativeRegisterActivity$$ViewInjector {
	/**
	 * Looks up each view by id, casts it to its field's type and stores it on target. Three of the
	 * views also get click listeners that forward to getVerifyCode, register and registerUseEmail.
	 * The text passed with each lookup names the field and method that view is bound to.
	 */
	public static void inject(ButterKnife.Finder finder, final com.talderex.group.app.NativeRegisterActivity target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.et_phone_num, "field 'mPhoneNum'");
		target.mPhoneNum = (EditText)view;
		view = finder.findRequiredView(source, R.id.et_verify_code, "field 'mVerifyCode'");
		target.mVerifyCode = (EditText)view;
		view = finder.findRequiredView(source, R.id.btn_get_verify_code, "field 'mGetVerifyCode' and method 'getVerifyCode'");
		target.mGetVerifyCode = (Button)view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				target.getVerifyCode();
			}
		});
		target.mPassword = (EditText)finder.findRequiredView(source, R.id.et_password, "field 'mPassword'");
		view = finder.findRequiredView(source, R.id.et_name, "field 'mName'");
		target.mName = (EditText)view;
		view = finder.findRequiredView(source, R.id.btn_register, "field 'mRegister' and method 'register'");
		target.mRegister = (Button)view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				target.register();
			}
		});
		view = finder.findRequiredView(source, R.id.tv_register_use_email, "field 'mRegisterUserEmail' and method 'registerUseEmail'");
		target.mRegisterUserEmail = (TextView)view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				target.registerUseEmail();
			}
		});
	}

	/**
	 * Nulls the seven view fields that inject set; the click listeners stay attached to the views
	 * themselves.
	 */
	public static void reset(com.talderex.group.app.NativeRegisterActivity target) {
		target.mPhoneNum = null;
		target.mVerifyCode = null;
		target.mGetVerifyCode = null;
		target.mPassword = null;
		target.mName = null;
		target.mRegister = null;
		target.mRegisterUserEmail = null;
	}
}
