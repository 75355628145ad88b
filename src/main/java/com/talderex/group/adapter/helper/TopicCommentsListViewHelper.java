/*
 * Supplies the header, popular-comments and footer views and the paged comment data for one
 * topic's comment list. getHelperViews inflates the views and fills the shared holder and
 * footerHolder, so it must run before setTopic, showHeaderDivider, setPopularComments or
 * changeFooterViewState use them. getRefreshData fetches either all comments or op-only comments
 * and caches the page JSON in FileCache. It also updates the matching count and page total and
 * keeps the popular comments that setPopularComments later shows. Voting on a popular comment runs
 * VoteCommentTask, which deletes the cached all-comments pages after a successful vote.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talderex.amonsul.MobileStat;
import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.PopCommentsAdapter;
import com.talderex.group.model.Comment;
import com.talderex.group.model.Comments;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.TopicContentWebview;
import com.talderex.model.group.Topic;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import natalya.io.FileCache;

import org.json.JSONObject;

public class TopicCommentsListViewHelper extends AbstractTopicCommentsHelper<Comment> {

    private static final String TAG = "TopicCommentsListViewHelper";
    private List<Comment> mPopComments;
    public View mPopCommentsView;
    public ListView mPopCommentsListView;
    
    private Context mContext;
    private Topic topic;

    /**
     * Totals for the two modes. opComment chooses which one getRefreshData, getTotalPage and
     * changeFooterViewState read or write.
     */
    private long commentsCount;
    private long opCommentsCount;
    private long totalPage;
    private boolean opComment = false;

    public View headerView;
    private View footerView;
    private View noMoreView;

    private DisplayImageOptions options;

    private final int COMMENT_ITEM_PADDING = 20;

    private ListView listView;

    /**
     * Shared header and footer view references, filled only when getHelperViews inflates the
     * layouts.
     */
    ViewHolder holder = new ViewHolder();
    FooterHolder footerHolder = new FooterHolder();


    public TopicCommentsListViewHelper(Activity activity, Topic topic) {
        super(activity);
        mContext = activity;
        this.topic = topic;
        this.commentsCount = topic.commentsCount;
        // opComment is still false here, so the first page total comes from topic.commentsCount.
        this.totalPage = getTotalPage();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.user_avatar)
                .showStubImage(R.drawable.user_avatar)
                .delayBeforeLoading(0)
                .displayer(new Utils.ImageDisplay())
                .resetViewBeforeLoading(true)
                .build();
    }

    /**
     * Both calls write into holder's views, so getHelperViews must have run first. refreshHeader
     * also resets commentsCount from the topic.
     */
    public void setTopic(Topic topic) {
        this.topic = topic;
        this.commentsCount = topic.commentsCount;
        setTextSize(holder);
        refreshHeader();
    }

    /**
     * mPopComments is set by getRefreshData, so this has an effect only after a load that returned
     * popular comments.
     */
    public void setPopularComments(Activity activity) {
        if (mPopComments != null && !mPopComments.isEmpty()) {
            refreshPopComments(activity);
        }
    }
    
    public void showHeaderDivider() {
        holder.divider.setVisibility(View.VISIBLE);
    }

    public void setListView(ListView listview) {
        this.listView = listview;
    }


    public void setOpComment(boolean isOp) {
        this.opComment = isOp;
    }



    public void addCommentsCount() {
        this.commentsCount += 1;
        broadCastChangeActBar();
    }

    public void deleteCommentsCount() {
        this.commentsCount -= 1;
        broadCastChangeActBar();
    }

    /**
     * show_bar is true only when the count is exactly zero, for example right after the last
     * comment is deleted.
     */
    private void broadCastChangeActBar() {
        Intent intent = new Intent("com.talderex.intent.refresh_action_bar");
        intent.putExtra("show_bar", commentsCount == 0);
        activity.sendBroadcast(intent);
    }

    /**
     * Always empty, so comments arrive only through getRefreshData.
     */
    @Override
    public List getInitData(int initPageSize) throws IOException {
        ArrayList<String> rList = new ArrayList<String>();
        return rList;
    }

    @Override
    public Comments getRefreshData(int page, int pageSize) throws ApiError, IOException {
        Comments comments;
        if (opComment) {
            comments = ApiUtils.getOpComments(topic.id, page, pageSize);
        } else {
            comments = ApiUtils.getComments(topic.id, page, pageSize);
        }
        // Cache slots group pages by hundreds: pages 0–99 share slot 1 and page 150 uses slot 2.
        // Later pages in the same hundred overwrite the same key.
        int index = page / 100 + 1;
        if (opComment) {
            FileCache.set(GroupApplication.getGroupApplication(), "fc_topic_"
                    + topic.id + "op_comment_" + String.valueOf(index), comments.jsonString(), 600L);
        } else {
            FileCache.set(GroupApplication.getGroupApplication(), "fc_topic_"
                    + topic.id + "comment_" + String.valueOf(index), comments.jsonString(), 600L);

            // Records the highest slot written for this topic, so clearCache knows how many keys
            // to delete. Only the all-comments keys are tracked.
            int maxIndex = Utils.getInt(GroupApplication.getGroupApplication(), "topic_comments_max_index" + topic.id);
            if (index > maxIndex) {
                Utils.setInt(GroupApplication.getGroupApplication(), "topic_comments_max_index" + topic.id, index);
            }
        }
        // The server total replaces the local count for the active mode, overriding any earlier
        // addCommentsCount or deleteCommentsCount changes.
        if (opComment) {
            this.opCommentsCount = comments.total;
        } else {
            this.commentsCount = comments.total;
        }

        LogUtils.v(TAG, String.valueOf(commentsCount));

        this.totalPage = getTotalPage();
        
        mPopComments = comments.popularComments;
        
        return comments;
    }

    /**
     * Rounds the active count up to pages of 20. For example, 40 gives 2, 45 gives 3 and 0 gives
     * 0.
     */
    public long getTotalPage() {
        long count = opComment ? opCommentsCount: commentsCount;
        long totalPage = (count % 20 == 0) ? count / 20 : count / 20 + 1;
        return totalPage;
    }

    /**
     * Also stores each inflated view in a field for later calls. The footer starts hidden until
     * changeFooterViewState shows it.
     */
    @Override
    public HelperViews getHelperViews() {
        HelperViews helperViews = new HelperViews();
        helperViews.listHeaderView = getListHeaderView();
        headerView = helperViews.listHeaderView;
        
        helperViews.popCommentsView = getPopCommentsView();
        mPopCommentsView = helperViews.popCommentsView;

        helperViews.listFooterView = getListFooterView();
        footerView = helperViews.listFooterView;
        footerView.setVisibility(View.GONE);
        helperViews.bottomBar = null;
        return helperViews;
    }
    
    private View getPopCommentsView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_comments, null);
        mPopCommentsListView = (ListView) view.findViewById(R.id.lv_pop_comments);
        return view;
    }

    private View getListHeaderView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.comment_header, null);
        
        holder.groupInfo = view.findViewById(R.id.ll_group_name);
        holder.groupName = (TextView) view.findViewById(R.id.group_name);
        holder.arrow = view.findViewById(R.id.arrow);
        
        holder.userIcon = (ImageView) view.findViewById(R.id.user_icon);
        holder.commentDate = (TextView) view.findViewById(R.id.comment_date);
        holder.topicTitle = (TextView) view.findViewById(R.id.topic_title);
        holder.userName = (TextView) view.findViewById(R.id.user_name);
        holder.webView = (TopicContentWebview) view.findViewById(R.id.container);
        holder.divider = view.findViewById(R.id.divider);
        return view;
    }
    
    private View getListFooterView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.footer_view, null);
        footerHolder.noMore = (TextView) view.findViewById(R.id.tvNoMore);
        return view;
    }
    
    private View getListNomoreView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_refreshable_no_more, null);
        return view;
    }


    /**
     * Needs mPopCommentsListView from getHelperViews. The divider is shown only when there are no
     * popular comments to list.
     */
    private void refreshPopComments(Activity activity) {
        if (mPopCommentsListView == null || mPopComments == null || mPopComments.isEmpty()) {
            holder.divider.setVisibility(View.VISIBLE);
            return;
        }
        
        holder.divider.setVisibility(View.GONE);
        
        // An existing adapter is reused through setData. Otherwise a new adapter is created whose
        // vote callback starts VoteCommentTask.
        if (mPopCommentsListView.getAdapter() != null) {
            ((PopCommentsAdapter) mPopCommentsListView.getAdapter()).setData(mPopComments);
        } else {
            PopCommentsAdapter adapter = new PopCommentsAdapter(activity, mPopComments, topic);
            adapter.setVoteInterface(new PopCommentsAdapter.VoteInterface() {
                @Override
                public void onVoteSuccess(String commentId) {
                    startToVoteComment(commentId);
                }
            });
            mPopCommentsListView.setAdapter(adapter);
        }
    }


    /**
     * Fills the header from topic and wires its clicks. It is called from setTopic after the
     * header views exist.
     */
    private void refreshHeader() {
        this.commentsCount = topic.commentsCount;
        Intent intent = new Intent("com.talderex.intent.show_footer_view");
        GroupApplication.getGroupApplication().sendBroadcast(intent);
        // A failure to render the content is only printed, so the rest of the header still fills
        // in.
        try {
            holder.webView.setTopicContent(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.topicTitle.setText(topic.title);

        // Names longer than 15 characters become the first 14 plus "...", so a 20-character name
        // shows as 17 characters. A name of exactly 15 is kept. A null group or name is caught and
        // leaves the label empty.
        String gName = ""; 
        try {
            if (topic.group.name.length() > 15) {
                gName = topic.group.name.substring(0,14) + "...";
            } else {
                gName = topic.group.name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.groupName.setText(gName);
        
        holder.groupInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startGroupActivity(activity, topic.group);
            }
        });

        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startGroupActivity(activity, topic.group);
            }
        });
        
        
        if (topic.group != null) {
            LogUtils.v(TAG, topic.group.joinType);
        }
        

        holder.userName.setText(topic.author.name);

        holder.commentDate.setText(Utils.makeDateTimeString(topic.created, true));

        holder.userIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIUtils.showProfile(activity, topic.author);
            }
        });
        // Without wifi, the avatar is fetched only when refresh_less_flow is non-zero (it defaults
        // to 0); otherwise the placeholder drawable is shown. A loaded avatar is replaced by a
        // rounded-corner copy.
        if (Utils.getInt(GroupApplication.getGroupApplication(),
                        "refresh_less_flow", 0) == 0
                        && !Utils.isWifiAvailable(GroupApplication.getGroupApplication())) {
            holder.userIcon.setImageResource(R.drawable.user_avatar);
        } else {
            ImageLoader.getInstance().displayImage(topic.author.avatar, holder.userIcon, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            Bitmap rcBitmap = Utils.getRoundedCornerBitmap(bitmap);
                            holder.userIcon.setImageBitmap(rcBitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        }
        // Returning true consumes the long press, so only the copy dialog reacts to it.
        holder.webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog();
                return true;
            }
        });
    }

    private void setTextSize(ViewHolder holder) {
        holder.groupName.setTextSize(TextSizeHelper.getItemContentSize(activity));
        holder.topicTitle.setTextSize(TextSizeHelper.getBigTitleSize(activity));
        holder.userName.setTextSize(TextSizeHelper.getItemContentSize(activity));
        holder.commentDate.setTextSize(TextSizeHelper.getItemContentSize(activity));
    }

    /**
     * Builds a dialog about 90% as wide as Utils.getWidth reports. Each of its two options
     * dismisses it, copies the topic title or content to the clipboard, shows a toast and logs the
     * same event name to both stats services.
     */
    public void showDialog() {
        final Dialog cpDialog = new Dialog(activity, R.style.Dialog);
        View layout = LayoutInflater.from(activity).inflate(R.layout.ll_operate_topic, null);
        int w = (int) (Utils.getWidth(activity) * 0.9);
        layout.setMinimumWidth(w);
        TextView copyTitle = (TextView) layout.findViewById(android.R.id.text1);
        copyTitle.setText(R.string.copy_title);
        TextView copyContent = (TextView) layout.findViewById(android.R.id.text2);
        copyContent.setText(R.string.copy_content);

        copyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog.dismiss();
                ClipboardManager clip = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setText(topic.title);
                Toast.makeText(activity, R.string.copy_topic_title_success, Toast.LENGTH_SHORT)
                        .show();
                MobclickAgent.onEvent(activity, "copy_topic_title");
                MobileStat.onEvent(activity, "copy_topic_title");

            }
        });

        copyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog.dismiss();
                ClipboardManager clip = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setText(topic.content);
                Toast.makeText(activity, R.string.copy_topic_text_success, Toast.LENGTH_SHORT)
                        .show();
                MobclickAgent.onEvent(activity, "copy_topic_text");
                MobileStat.onEvent(activity, "copy_topic_text");

            }
        });

        cpDialog.setContentView(layout);
        cpDialog.setCanceledOnTouchOutside(true);
        cpDialog.show();
    }

    /**
     * Uses the same page size of 20. Over 20 comments the text is blank, zero shows
     * empty_comments, and 1 to 20 shows empty_no_more_comments; for example, 12 op comments in op
     * mode shows the no-more text.
     */
    public void changeFooterViewState() {
        footerView.setVisibility(View.VISIBLE);
        footerHolder.noMore.setVisibility(View.VISIBLE);
        if (opComment ? opCommentsCount > 20: commentsCount > 20) {
            footerHolder.noMore.setText("");
        } else if ((opComment ? opCommentsCount : commentsCount) == 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            footerHolder.noMore.setLayoutParams(params);
            footerHolder.noMore.setText(R.string.empty_comments);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            footerHolder.noMore.setLayoutParams(params);
            footerHolder.noMore.setText(R.string.empty_no_more_comments);
        }
    }
    
    /**
     * Deletes the all-comments keys for slots 1 up to the recorded maximum, then sets the stored
     * maximum to 1. Op-comment keys are not touched.
     */
    public void clearCache() {
        int cacheMax = Utils.getInt(mContext, "topic_comments_max_index" + topic.id);
        for (int i = 1; i <= cacheMax; i++) {
            FileCache.delete(mContext, "fc_topic_" + topic.id + "comment_" + String.valueOf(i));
        }
        Utils.setInt(mContext, "topic_comments_max_index" + topic.id, 1);
    }
    
    /**
     * Null or empty ids start no request.
     */
    public void startToVoteComment(String commentId) {
        if (!TextUtils.isEmpty(commentId)) {
            new VoteCommentTask(commentId).execute();
        }
    }
    
    /**
     * call() sends the vote and returns the raw response. onSuccess parses it as JSON and clears
     * the cached pages only when result is true.
     */
    private class VoteCommentTask extends SafeAsyncTask<String> {

        String commentId;
        
        public VoteCommentTask(String commentId) {
            this.commentId = commentId; 
        }

        @Override
        public String call() throws Exception {
            return ApiUtils.voteComment(topic.id, commentId);
        }
        
        @Override
        protected void onSuccess(String rs) throws Exception {
            super.onSuccess(rs);
            JSONObject json = new JSONObject(rs);
            // getBoolean throws if result is missing or not a boolean, which also skips the stat
            // below. Otherwise the stat is recorded whether or not the vote succeeded.
            if (json.getBoolean("result")) {
                clearCache();
            }
            
            StatUtils.voteComment(mContext);
        }
        
    }

    /**
     * Header views filled by getListHeaderView and then read by setTopic, refreshHeader,
     * setTextSize, showHeaderDivider and refreshPopComments.
     */
    private static class ViewHolder {
        ImageView userIcon;
        TextView topicTitle;
        TextView userName;
        TextView commentDate;
        TopicContentWebview webView;
        
        TextView groupName;
        View arrow;
        View groupInfo;
        View divider;
    }

    private static class FooterHolder {
        TextView noMore;
    }

}
