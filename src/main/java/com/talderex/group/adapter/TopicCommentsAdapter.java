/*
 * Binds a topic's comments to list rows and handles the actions on each row. getView inflates or
 * reuses a comment_item row, caches its views in a ViewHolder and wires long-press handlers, then
 * refreshViewHolder fills in the quote, text, date, vote and reply controls and the avatar.
 * Long-pressing the content, the quoted text or the row opens the dialog from
 * onItemLongClickHandler, which hands delete and report to the hosting TopicCommentActivity. Votes
 * are remembered per Comment in isVoted for the adapter's lifetime. The shared
 * quoteCommentLongClick flag stops a long press on a quote from also opening a profile.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talderex.amonsul.MobileStat;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.ReplyActivity;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.model.Comment;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.LinkTextView;
import com.talderex.group.view.NoLineClickableSpan;
import com.talderex.model.Session;
import com.talderex.model.group.Topic;
import com.talderex.model.group.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class TopicCommentsAdapter extends AbstractGroupAdapter<Comment> {
    /**
     * Holds the same Activity that is passed to the superclass. It is read only for the login
     * check in refreshViewHolder.
     */
    private Context mContext;

    private DisplayImageOptions options;
    private Topic topic;
    /**
     * The quote's long-press listener sets this flag, and the next click on the quoted author's
     * name clears it. A long press on the quote therefore does not also open that author's
     * profile.
     */
    private boolean quoteCommentLongClick;
    /**
     * Only the presence of a key matters: onClickVote stores true, and both readers test for null.
     * Lookups rely on how Comment defines equality, so a comment object that is reloaded may not
     * match the one that was voted on.
     */
    HashMap<Comment, Boolean> isVoted = new HashMap<Comment, Boolean>();
    private VoteInterface mVoteInterface;
    
    /**
     * Called after a vote has been recorded locally, with the id of the voted comment.
     */
    public interface VoteInterface {
        public void onVoteSuccess(String commentId);
    }
    
    public void setVoteInterface(VoteInterface operatorInterface) {
        mVoteInterface = operatorInterface;
    }
    
    public TopicCommentsAdapter(Activity activity, List<Comment> data,
            Topic topic) {
        super(activity, data);
        mContext = activity;
        this.topic = topic;
        // Avatars are cached in memory and on disc and decoded as RGB_565, which uses 2 bytes per
        // pixel instead of 4. The user_avatar drawable is shown while loading and when the URI is
        // empty. resetViewBeforeLoading clears a recycled row's old avatar first.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showStubImage(R.drawable.user_avatar)
                .showImageForEmptyUri(R.drawable.user_avatar)
                .delayBeforeLoading(0).resetViewBeforeLoading(true).build();
    }
    
    /**
     * These three overrides only delegate. getCount is also used by refreshViewHolder to find the
     * last row.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    /**
     * A new row is inflated only when there is no recycled view. The long-press listeners are
     * rebound on every call, so they capture the comment and position currently shown.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Text sizes are set only when a row is inflated, so a recycled row keeps the sizes it was
        // created with.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.comment_item, null);
            holder.tvContent = (LinkTextView) convertView
                    .findViewById(R.id.commentContent);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.commentDate);
            holder.tvUserName = (TextView) convertView
                    .findViewById(R.id.userName);
            holder.imgReply = (ImageView) convertView.findViewById(R.id.iv_comment_reply);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.quoteComment = (LinkTextView) convertView
                    .findViewById(R.id.quoteCommentContent);
            holder.divider = convertView.findViewById(R.id.imgDivider);
            holder.frlImageIcon = (FrameLayout) convertView.findViewById(R.id.fr_img_user);
            holder.rlQuote = (RelativeLayout) convertView.findViewById(R.id.rl_quote_comment);
            holder.commentVote=(TextView) convertView.findViewById(R.id.tv_comment_vote);
            holder.commentVoteImage=(ImageView) convertView.findViewById(R.id.iv_comment_vote);
            setTextSize(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Comment comment = data.get(position);
        final int pos = position;
        holder.tvContent
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onItemLongClickHandler(comment, pos);
                    }
                });
        holder.quoteComment
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        quoteCommentLongClick = true;
                        return onItemLongClickHandler(comment, pos);
                    }
                });
        // voteCount is a String parsed with Integer.valueOf, so text that is not a number throws
        // NumberFormatException. For example, "3" shows "3", while "0" hides the label. When the
        // user is logged in, refreshViewHolder makes the label visible again.
        if(Integer.valueOf(comment.voteCount)>0){
        	holder.commentVote.setVisibility(View.VISIBLE);
            holder.commentVote.setText(comment.voteCount);
        } else {
        	holder.commentVote.setVisibility(View.GONE);
            holder.commentVote.setText("");
        }
        // A long press anywhere on the row opens the same dialog as a long press on the content.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemLongClickHandler(comment, pos);
            }
        });
        refreshViewHolder(comment, holder, position);
        return convertView;
    }

    /**
     * Allows one vote per comment for the life of this adapter. The first call records the vote in
     * isVoted, switches the icon to ic_voted, and shows the count plus one. It also writes that
     * count back into data so later rebinds keep it; for example, "4" becomes "5". Later calls and
     * a null holder do nothing. The listener is told only after the local update.
     */
    public void onClickVote(Comment comment,int position,final ViewHolder holder) {
        if(holder!=null) {
            if(isVoted.get(comment)==null) {
                isVoted.put(comment, true);
                holder.commentVote.setVisibility(View.VISIBLE);
                holder.commentVoteImage.setImageResource(R.drawable.ic_voted);
                holder.commentVote.setText(String.valueOf(Integer.valueOf(comment.voteCount)+1));
                data.get(position).voteCount=String.valueOf(Integer.valueOf(data.get(position).voteCount)+1);
                if(mVoteInterface != null)
                    mVoteInterface.onVoteSuccess(comment.id);
            }
        }
    }
    
    public void onClickReply(Comment comment,int position,final ViewHolder holder) {
        // Replying is allowed only for group members or admins, and only while the topic is not
        // locked. Each refusal shows its own toast.
        if(Utils.isGroupMember(topic.group)||Utils.isGroupAdmin(topic.group)) {
            if(!topic.locked) {
                // The "ref" flag and the comment's id, author name and text tell ReplyActivity
                // which comment to quote. It is started for a result with request code 1008.
                Intent intent = new Intent(activity, ReplyActivity.class);
                intent.putExtra("ref", true);
                intent.putExtra("topic_title", topic.title);
                intent.putExtra("topic_id", topic.id);
                intent.putExtra("comment_id",comment.id);
                intent.putExtra("user_name", comment.author.name);
                intent.putExtra("quote_comment", comment.text);
                Utils.startActivityForResultAnmiFromLeft(activity, intent, 1008);
            } else {
                Toast.makeText(activity, R.string.error_topic_locked,
                        Toast.LENGTH_SHORT).show();
            }
         } else {
            Toast.makeText(activity, R.string.error_no_post_right,
                    Toast.LENGTH_SHORT).show();
       }
    }
    
    /**
     * Builds a new dialog on each long press and always returns true, so the long press is
     * consumed. The width is 90% of the screen; for example, 1080 px gives 972. Delete is shown
     * only to a group member who is also the topic author, an admin or the comment's author.
     */
    public boolean onItemLongClickHandler(final Comment comment, final int position) {
        final Dialog cpDialog = new Dialog(activity, R.style.Dialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.ll_operate,
                null);
        int w = (int) (Utils.getWidth(activity) * 0.9);
        view.setMinimumWidth(w);
        TextView copyComment = (TextView) view.findViewById(android.R.id.text1);
        TextView deleteComment = (TextView) view
                .findViewById(android.R.id.text2);
        TextView report = (TextView) view
                .findViewById(R.id.tv_report);
        deleteComment.setVisibility(View.GONE);
        if (Utils.isGroupMember(topic.group)&&(topic.author.id
                .equals(String.valueOf(Session.get(activity).userId)) || Utils
                .isGroupAdmin(topic.group)||comment.author.id.equals(String.valueOf(Session.get(activity).userId)))) {
            deleteComment.setVisibility(View.VISIBLE);
        }
        // Report is hidden when there is no session or when userId is 0.
        if (Session.get(activity) == null || Session.get(activity).userId == 0) {
            report.setVisibility(View.GONE);
        }       
        copyComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog.dismiss();
                // Copies the raw comment text and records a "copy_comment" event with both
                // analytics services.
                ClipboardManager clip = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setText(comment.text);
                Toast.makeText(activity,
                        R.string.copy_comment_success,
                        Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(activity, "copy_comment");
                MobileStat.onEvent(activity, "copy_comment");
            }
        });
        deleteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog.dismiss();
                // Admins are passed as topic authors too. The cast requires the hosting activity
                // to be a TopicCommentActivity, otherwise it throws ClassCastException.
                boolean isTopicAuthor = topic.author.id.equals(String
                        .valueOf(Session.get(activity).userId))
                        || Utils.isGroupAdmin(topic.group);
                ((TopicCommentActivity) activity).prepareDeleteComment(comment.id, position,
                        comment.author.id, isTopicAuthor);
            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog.dismiss();
                ((TopicCommentActivity)activity).prepareReportComment(comment.id);
            }
        });
        cpDialog.setContentView(view);
        cpDialog.setCanceledOnTouchOutside(true);
        cpDialog.show();
        return true;
    }

    private void setTextSize(ViewHolder holder) {
        holder.tvContent.setTextSize(TextSizeHelper
                .getItemContentSize(activity));
        holder.tvDate.setTextSize(TextSizeHelper.getTipsSize(activity));
        holder.tvUserName.setTextSize(TextSizeHelper
                .getItemContentSize(activity));
        holder.quoteComment.setTextSize(TextSizeHelper
                .getItemContentSize(activity));
    }

    /**
     * The divider is hidden only on the last row, where position equals getCount() - 1.
     */
    private void refreshViewHolder(final Comment comment, final ViewHolder holder,final int position) {
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        // Night mode is on when the stored int is 1. It chooses the colour of the quoted author's
        // name.
        boolean night = Utils.getInt(activity, "refresh_night_pattern",
                0) == 1;
        if (comment.quoteComment != null) {
            holder.rlQuote.setVisibility(View.VISIBLE);
            // Quotes longer than 50 characters are cut to 50 and get "...". Then two spaces, the
            // author name and one trailing space are added. For example, a 60-character quote by
            // "Ann" gives 55 + 3 + 1 = 59 characters, and the spans cover 55 to 58, which is the
            // name without the trailing space.
            String text = comment.quoteComment.text + "  ";
            if (comment.quoteComment.text.length() > 50) {
                text = comment.quoteComment.text.substring(0, 50) + "...  ";
            }
            final User user = comment.quoteComment.author;
            final String textWithName = text + user.name + " ";
            SpannableStringBuilder ssb = new SpannableStringBuilder(
                    textWithName);
            ForegroundColorSpan fcs = new ForegroundColorSpan(
                    night ? activity.getResources().getColor(
                            R.color.text_night) : activity.getResources()
                            .getColor(R.color.text_day));
            // A click on the name opens the author's profile unless a long press just set the
            // flag. The flag is cleared either way.
            ssb.setSpan(new NoLineClickableSpan() {
                public void onClick(View v) {
                    if (!quoteCommentLongClick) {
                        UIUtils.showProfile(activity, user);
                    }
                    quoteCommentLongClick = false;
                }
            }, text.length(), textWithName.length() - 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.setSpan(fcs, text.length(), textWithName.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.quoteComment.setText(ssb);
            // LinkMovementMethod is needed for the clickable span to receive touches.
            holder.quoteComment.setMovementMethod(LinkMovementMethod
                    .getInstance());
            // Adds 7 px of extra spacing between lines and keeps the spacing multiplier at 1.
            holder.quoteComment.setLineSpacing(7, 1);
        } else {
            holder.rlQuote.setVisibility(View.GONE);
        }
        SpannableStringBuilder ssbContent = new SpannableStringBuilder(
                comment.text);
        holder.tvContent.addLinks(ssbContent);
        holder.tvContent.setLineSpacing(7, 1);
        holder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        holder.tvDate.setText(Utils.makeDateTimeString(comment.time, true));
        holder.tvUserName.setText(comment.author.name);
    
        // The icon is reset on every bind because rows are recycled. Without this, a voted icon
        // would stay on a row that now shows another comment.
        holder.commentVoteImage.setVisibility(View.VISIBLE);
        holder.commentVoteImage.setImageResource(R.drawable.ic_comment_vote);
        
        // Only logged-in users get the reply and vote controls. The listeners are rebound here so
        // they act on this row's current comment and position.
        if(Utils.isLogin(mContext)) {
            holder.imgReply.setVisibility(View.VISIBLE);
            holder.commentVote.setVisibility(View.VISIBLE);
            holder.commentVoteImage.setVisibility(View.VISIBLE);
            holder.commentVote.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickVote(comment, position,holder);
                }
            });
            holder.commentVoteImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickVote(comment, position,holder);
                }
            });
            holder.imgReply.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    onClickReply(comment, position,holder);
                }
            });
            
            // Shows the voted icon again for comments already voted on in this adapter.
            if (isVoted.get(comment) != null) {
                holder.commentVoteImage.setImageResource(R.drawable.ic_voted);
            }
        } else {
            holder.imgReply.setVisibility(View.GONE);
            holder.commentVote.setVisibility(View.GONE);
            holder.commentVoteImage.setVisibility(View.GONE);
        }
        
        // When the "refresh_less_flow" setting is 0 (the default is 1) and Wi-Fi is not available,
        // the placeholder avatar is shown and nothing is downloaded.
        if ( Utils.getInt(GroupApplication.getGroupApplication(), 
                "refresh_less_flow", 1) 
                == 0 && !Utils.isWifiAvailable(GroupApplication.getGroupApplication())) {
            holder.imgIcon.setImageResource(R.drawable.user_avatar);
        } else {
            ImageLoader.getInstance().displayImage(comment.author.avatar,
                    holder.imgIcon, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap bitmap) {
                            // Rounded corners are applied after loading, and the result replaces
                            // the bitmap the loader displayed.
                            bitmap = Utils.getRoundedCornerBitmap(bitmap);
                            holder.imgIcon.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        }
        // Tapping either the avatar frame or the user name opens the comment author's profile.
        holder.frlImageIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showProfile(activity, comment.author);
            }
        });
        holder.tvUserName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showProfile(activity, comment.author);
            }
        });
        
    }

    /**
     * Caches a row's views. It is stored as the row's tag so a recycled row skips the findViewById
     * calls.
     */
    static class ViewHolder {
        View divider;
        LinkTextView quoteComment;
        LinkTextView tvContent;
        TextView tvDate;
        TextView commentVote;
        ImageView commentVoteImage;
        ImageView imgReply;
        ImageView imgIcon;
        TextView tvUserName;
        FrameLayout frlImageIcon;
        RelativeLayout rlQuote;
    }
}
