/*
 * Generic host for one list fragment whose class name arrives in the "fragment_name" extra.
 * onCreate logs a statistics event for the tag and group fragments, passes the type, tag and group
 * extras on as fragment arguments, and reuses the restored fragment after recreation. Results from
 * child screens that delete or add a topic are turned into broadcasts so listening lists can
 * update. Both analytics libraries are paused and resumed along with the activity.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.utils.Consts;
import com.talderex.model.group.Group;
import com.talderex.model.group.Topic;
import com.umeng.analytics.MobclickAgent;

public class RefreshListActivity extends BaseActivity {

    private final String TAG = RefreshListActivity.class.getSimpleName();

    private Fragment mFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting a window feature throws once content has been added; the exception is printed
        // and the screen goes on without the feature.
        try {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        setProgressBarIndeterminateVisibility(false);

        final Intent intent = getIntent();
        final Bundle bundle = new Bundle();

        // A missing type is passed on as -1, and a missing tag or group as null.
        final int dataType = intent.getIntExtra("type", -1);
        final String tag = intent.getStringExtra("tag");
        final Group group = (Group) intent.getParcelableExtra("group");
        fragmentName = intent.getStringExtra("fragment_name");
        if (TextUtils.equals(fragmentName, Consts.TAG_FRAGMENT)) {
            MobclickAgent.onEvent(this, "tags");
            MobileStat.onEvent(this, "tags");
        } else if (TextUtils.equals(fragmentName, Consts.GROUP_FRAGMENT)) {
            MobclickAgent.onEvent(this, "singletag");
            MobileStat.onEvent(this, "singletag");
        }

        FragmentManager fm = getSupportFragmentManager();
        bundle.putInt("type", dataType);
        bundle.putString("tag", tag);
        bundle.putParcelable("group", group);
        // Only a recreated activity looks for an existing fragment; a first launch always
        // instantiates a new one from fragmentName.
        Fragment list = savedInstanceState == null ? null : fm.findFragmentById(android.R.id.content);
        if (list == null) {
            list = Fragment.instantiate(this, fragmentName, bundle);
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
        mFragment = list;

        enableReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    private String query = "";

    private String fragmentName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results with one of the two known request codes are relayed; all others
        // are dropped.
        if (resultCode == RESULT_OK) {
            if (requestCode == Consts.REQUEST_CODE_DELETE_TOPIC) {
                String deleteTopicId = data.getStringExtra("topic_id");
                // Rebroadcasts the deleted topic's id under the same key, so receivers can remove
                // it without knowing which screen did the delete.
                Intent i = new Intent("com.talderex.intent.topic_delete");
                i.putExtra("topic_id", deleteTopicId);
                sendBroadcast(i);
            } else if (requestCode == Consts.REQUEST_CODE_ADD_TOPIC) {
                Topic topic = (Topic)data.getParcelableExtra("topic_item");
                // The added Topic is passed on whole, as a parcelable extra of the topic_add
                // broadcast.
                Intent i = new Intent("com.talderex.intent.topic_add");
                i.putExtra("topic_item", topic);
                sendBroadcast(i);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobileStat.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }
}
