/*
 * Hosts a single TopicFragment chosen by the launch intent's type and user id extras. Types 6, 15,
 * 24, 27 and 28 are accepted. Any other non-zero type finishes the activity, while a zero type or
 * missing user id leaves the screen empty without finishing.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.TopicFragment;

public class TopicListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		int type = intent.getIntExtra("type", 0);
		String userId = intent.getStringExtra("com.talderex.group.EXTRA_DATA");

		// A missing type extra defaults to 0, so this check also rejects intents that lack it.
		if (type == 0 || userId == null) {
			return;
		}

		Fragment fragment = initFragment(type, userId);
		// After recreation the fragment manager restores the earlier fragment, so a new one is
		// added only on first creation.
		if (fragment != null && savedInstanceState == null) {
			showFragment(fragment);
		}
	}

	/**
	 * Each accepted type passes itself and the user id into the fragment's arguments. The default
	 * branch calls finish() and returns null.
	 */
	private Fragment initFragment(int type, String userId) {
		String fName = null;
		Bundle bundle = new Bundle();
		bundle.putString("com.talderex.group.EXTRA_DATA", userId);
		switch (type) {
		case 6:
			fName = TopicFragment.class.getName();
			bundle.putInt("type", 6);
			break;
		case 15:
			fName = TopicFragment.class.getName();
			bundle.putInt("type", 15);
			break;
		case 24:
			fName = TopicFragment.class.getName();
			bundle.putInt("type", 24);
			break;
		case 27:
			fName = TopicFragment.class.getName();
			bundle.putInt("type", 27);
			break;
		case 28:
			fName = TopicFragment.class.getName();
			bundle.putInt("type", 28);
			break;
		default:
			finish();
			break;
		}
		if (fName == null) {
			return null;
		}
		return Fragment.instantiate(this, fName, bundle);
	}

	private void showFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, fragment);
		ft.commit();
	}
}
