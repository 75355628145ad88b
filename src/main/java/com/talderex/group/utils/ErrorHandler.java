/*
 * Turns failures into string resource ids for display. getErrorMessage sends ApiError instances to
 * a table keyed on the server's numeric code and sends everything else to a mapping by exception
 * type. handleException builds on it: the relogin message logs the current account out and closes
 * the Activity, and any other id is shown as a toast. Some API codes also send a broadcast while
 * being mapped, so getErrorMessage has side effects.
 */
package com.talderex.group.utils;

import android.app.Activity;
import android.content.Context;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ErrorHandler {
    /**
     * Dispatch depends only on the runtime type of throwable, so any ApiError subclass also takes
     * the API path.
     */
    public static int getErrorMessage(Context context, Throwable throwable) {
        int errorRes;
        if (throwable instanceof ApiError) {
            errorRes = handleGeneralApiError(context, (ApiError) throwable);
        } else {
            errorRes = handleGeneralException(context, throwable);
        }
        // Only an ApiError with code API_ERROR_BAN_WORD1 and status below 500 reaches here with 0,
        // so the caller gets error_unknown for it and never 0.
        if (errorRes == 0) {
            errorRes = R.string.error_unknown;
        }
        return errorRes;
    }
    
    /**
     * On the relogin path no toast is shown; the user is logged out and the Activity is finished
     * instead.
     */
    public static void handleException(Activity act, Throwable throwable) {
        int errorRes = getErrorMessage(act, throwable);
        // login expired
        if (errorRes == R.string.error_relogin) {
            GroupApplication.getGroupApplication().getAccountController().logoutCurrentUser();
            act.finish();
        } else {
            MiscUtils.showToastInUIThread(act, errorRes);
        }
    }

    /**
     * Rethrows the throwable inside try so that each catch clause acts as a type test. Java
     * requires the subclasses (UnknownHostException, HttpHostConnectException, the timeout and SSL
     * types) to be caught before IOException, otherwise they would be unreachable and the code
     * would not compile.
     */
    protected static int handleGeneralException(Context context, Throwable throwable) {
        // Survives only for an IndexOutOfBoundsException, whose empty catch leaves it, so that
        // case reports no_more instead of an error.
        int errorRes = R.string.no_more;
        try {
            // A null throwable makes this throw a NullPointerException, which the last clause maps
            // to error_unknown.
            throw throwable;
        } catch (IndexOutOfBoundsException e) {
        } catch (UnknownHostException e) {
            errorRes = R.string.error_host;
        } catch (HttpHostConnectException e) {
            errorRes = R.string.error_host;
        } catch (ConnectTimeoutException
                | SocketTimeoutException
                | SSLException e) {
            // Example: a read that stalls past the socket timeout raises SocketTimeoutException
            // and lands here rather than in the broader IOException clause.
            errorRes = R.string.error_timeout;
        } catch (IOException e) {
            // Any remaining IOException, such as a dropped connection, is reported as no network.
            errorRes = R.string.error_no_net;
        } catch (Throwable e) {
            // Non-I/O failures end here, so every path returns a non-zero id.
            errorRes = R.string.error_unknown;
        }
        return errorRes;
        
    }

    private static int handleGeneralApiError(Context context, ApiError e) {
        int errorRes;
        // Server errors take priority over the code: status 503 with code 4005 gives error_500,
        // not topic_not_found.
        if (e.status >= 500) {
            errorRes = R.string.error_500;
        } else {
            // 0 means no message chosen; only the API_ERROR_BAN_WORD1 case leaves it at 0.
            errorRes = 0;
            switch (e.code) {
            case ErrorCodes.API_ERROR_BAN_WORD:
                errorRes = R.string.error_ban_word;
                break;
            case ErrorCodes.API_ERROR_BAN_WORD_GROUP:
                // Besides the ban-word message, this code also sends a broadcast through UIUtils
                // each time it is mapped, even if the message is never shown.
                UIUtils.startSendBanWordGroupBroadcast(context);
                errorRes = R.string.error_ban_word;
                break;
            case ErrorCodes.API_ERROR_BAN_WORD1:
                // Broadcast only; errorRes stays 0 here.
                UIUtils.startSendBanWord1Broadcast(context);
                break;
            case ErrorCodes.API_ERROR_CANT_JOIN_GROUP:
                errorRes = R.string.error_cant_join_group;
                break;
            case ErrorCodes.API_ERROR_GROUP_NOT_FOUND:
                errorRes = R.string.error_group_not_found;
                break;
            case ErrorCodes.API_ERROR_IN_TARGET_BLACKLIST:
                errorRes = R.string.error_mail_in_target_blacklist;
                break;
            case ErrorCodes.API_ERROR_IN_YOUR_BLACKLIST:
                errorRes = R.string.error_mail_in_your_blacklist;
                break;
            case ErrorCodes.API_ERROR_JOINED_TOO_MANY_GROUP:
                errorRes = R.string.error_joined_too_many;
                break;
            case ErrorCodes.API_ERROR_MAIL_MISSING_ARGS:
                errorRes = R.string.error_mail_send_error;
                break;
            case ErrorCodes.API_ERROR_MAIL_TARGET_NOT_FOUND:
                errorRes = R.string.error_mail_target_not_found;
                break;
            // Both mail URI codes share one message through fall-through.
            case ErrorCodes.API_ERROR_MAIL_INVALID_REQUEST_URI:
            case ErrorCodes.API_ERROR_MAIL_URI_NOT_FOUND:
                errorRes = R.string.error_mail_need_permission;
                break;
            case ErrorCodes.API_ERROR_TOPIC_LOCKED:
                errorRes = R.string.error_topic_locked;
                break;
            case ErrorCodes.API_ERROR_TOPIC_NOT_FOUND:
                errorRes = R.string.error_topic_not_found;
                break;
            case ErrorCodes.API_ERROR_ADD_COMMENT_FAILED:
                errorRes = R.string.error_add_comment_failed;
                break;
            case ErrorCodes.API_ERROR_REMOVE_TOPIC_ERROR:
                errorRes = R.string.error_remove_topic_error;
                break;
            case ErrorCodes.API_ERROR_CANT_REQUEST_JOIN_GROUP:
                errorRes = R.string.error_cant_request_join_group;
                break;
            case ErrorCodes.API_ERROR_JOIN_GROUP_FAILED:
                errorRes = R.string.error_join_group_failed;
                break;
            case ErrorCodes.API_ERROR_GROUP_NEED_VALIDATE:
                errorRes = R.string.error_group_need_validate;
                break;
            case ErrorCodes.API_ERROR_DELETE_COMMENT_FAILED:
                errorRes = R.string.error_delete_comment_failed;
                break;
            case ErrorCodes.API_ERROR_ADD_TOPIC_FAILED:
                errorRes = R.string.error_add_topic_failed;
                break;
            case ErrorCodes.API_ERROR_USER_NOT_FOUND:
                errorRes = R.string.error_user_not_found;
                break;
            case ErrorCodes.API_ERROR_MOBILE_EXISTS:
                errorRes = R.string.err_mobile_exists;
                break;
            case ErrorCodes.API_ERROR_NO_CONFIRM_CODE:
                errorRes = R.string.err_no_confirm_code;
                break;
            case ErrorCodes.API_ERROR_VERIFY_CODE_INCORRECT:
                errorRes = R.string.err_verify_code_incorrect;
                break;
            case ErrorCodes.API_ERROR_HAS_BEEN_FOLLOWED:
                errorRes = R.string.has_been_followed;
                break;
            case ErrorCodes.API_ERROR_PASSWORD_TOO_EASY:
                errorRes = R.string.err_password_too_easy;
                break;
            case ErrorCodes.API_ERROR_PASSWORD_TOO_LONG:
                errorRes = R.string.err_password_too_long;
                break;
            case ErrorCodes.API_ERROR_PASSWORD_TOO_SHORT:
                errorRes = R.string.err_password_too_short;
                break;
            case ErrorCodes.API_ERROR_MOBILE_SMS_CONFIRM_EXCEED:
                errorRes = R.string.err_mobile_sms_confirm_exceed;
                break;
            case ErrorCodes.API_ERROR_MOBILE_SMS_CONFIRM_FAST:
                errorRes = R.string.err_mobile_sms_confirm_fast;
                break;
            case ErrorCodes.API_ERROR_IMAGE_TOO_SMALL:
                errorRes = R.string.image_too_small;
                break;
            case ErrorCodes.API_ERROR_HAS_BAN_WORD:
                errorRes = R.string.err_has_ban_word;
                break;
            case ErrorCodes.API_ERROR_UPDATE_A_TOO_LONG_NAME:
                errorRes = R.string.update_a_too_long_name;
                break;
            case ErrorCodes.API_ERROR_ONLY_UPDATE_NAME_ONCE_PRE_30_DAY:
                errorRes = R.string.can_only_update_name_once_per_30_days;
                break;
            case ErrorCodes.API_ERROR_NAME_HAS_BAN_WORDS:
                errorRes = R.string.name_has_ban_word;
                break;
            case ErrorCodes.API_ERROR_LIKED_TOPICS_IS_PRIVATE:
                errorRes = R.string.error_liked_topic_is_private;
                break;
            case ErrorCodes.API_ERROR_CANT_BAN_MEMBER:
                errorRes = R.string.error_cant_ban_user;
                break;
            // login expired
            case 102:
            case 103:
            case 106:
            case 123:
            case 124:
                // handleException compares against exactly this id to log the user out and finish
                // the Activity, so every code that means an expired login has to map here.
                errorRes = R.string.error_relogin;
                break;
            case 121:
            case 122:
                errorRes = R.string.error_user;
                break;
                
            case 120:
                errorRes = R.string.error_fail;
                break;
                
            case 1000:
                errorRes = R.string.error_no_right;
                break;
                
            // Any code not listed above is reported as unknown.
            default:
                errorRes = R.string.error_unknown;
            }
            
        }
        return errorRes;
    }
    
    /**
     * Numeric codes compared with ApiError.code. They are compile-time constants so they can serve
     * as case labels, and no value may equal another label in the same switch, including the bare
     * numbers written there, or the switch will not compile.
     */
    public final static class ErrorCodes {
        
        public static final int API_ERROR_MAIL_URI_NOT_FOUND       = 1001;
        public static final int API_ERROR_MAIL_MISSING_ARGS        = 1002;
        public static final int API_ERROR_MAIL_INVALID_REQUEST_URI = 1014;
        public static final int API_ERROR_MAIL_TARGET_NOT_FOUND    = 1006;
        
        public static final int API_ERROR_BAN_WORD                 = 1004;

        // delete
        public static final int API_ERROR_REMOVE_TOPIC_ERROR   = 4007;
        public static final int API_ERROR_DELETE_COMMENT_FAILED= 4015;
        
        // add
        public static final int API_ERROR_ADD_COMMENT_FAILED  = 4006;
        public static final int API_ERROR_ADD_TOPIC_FAILED    = 4016;

        // join/quit group
        public static final int API_ERROR_CANT_REQUEST_JOIN_GROUP = 4012;
        public static final int API_ERROR_CANT_JOIN_GROUP         = 4011;
        public static final int API_ERROR_CANT_QUIT_GROUP         = 4010; 
        public static final int API_ERROR_CANT_KICK_MEMBER        = 4009;
        public static final int API_ERROR_CANT_BAN_MEMBER         = 4008;
        
        public static final int API_ERROR_JOIN_GROUP_FAILED       = 4014;
        public static final int API_ERROR_GROUP_NEED_VALIDATE     = 4003;
        public static final int API_ERROR_UNKNOWN_JOIN_GROUP_TYPE = 4013;
        
        
        // topic
        public static final int API_ERROR_TOPIC_LOCKED                 = 4004;
        public static final int API_ERROR_TOPIC_NOT_FOUND              = 4005;
        public static final int API_ERROR_BAN_WORD_GROUP               = 4020;
        public static final int API_ERROR_BAN_WORD1                    = 4021;
        // group
        public static final int API_ERROR_GROUP_NOT_FOUND             = 4001;
        public static final int API_ERROR_JOINED_TOO_MANY_GROUP       = 4002;
        
        // mail
        public static final int API_ERROR_IN_YOUR_BLACKLIST           = 9001;
        public static final int API_ERROR_IN_TARGET_BLACKLIST         = 9002;
        
        // verify code
        public static final int API_ERROR_MOBILE_EXISTS            = 9007;
        public static final int API_ERROR_NO_CONFIRM_CODE          = 9018;
        public static final int API_ERROR_VERIFY_CODE_INCORRECT    = 9017;
        
        // user
        public static final int API_ERROR_USER_NOT_FOUND            = 4023;
        public static final int API_ERROR_HAS_BEEN_FOLLOWED         = 10003;
        public static final int API_ERROR_PASSWORD_TOO_EASY         = 9024;
        public static final int API_ERROR_PASSWORD_TOO_LONG         = 9020;
        public static final int API_ERROR_PASSWORD_TOO_SHORT        = 9019;
        public static final int API_ERROR_MOBILE_SMS_CONFIRM_EXCEED = 9028;
        public static final int API_ERROR_MOBILE_SMS_CONFIRM_FAST   = 9031;
        public static final int API_ERROR_IMAGE_TOO_SMALL           = 10012;
        public static final int API_ERROR_HAS_BAN_WORD              = 9021;
        public static final int API_ERROR_UPDATE_A_TOO_LONG_NAME    = 10013;
        public static final int API_ERROR_ONLY_UPDATE_NAME_ONCE_PRE_30_DAY = 10014;
        public static final int API_ERROR_NAME_HAS_BAN_WORDS               = 10015;
        

        public static final int API_ERROR_LIKED_TOPICS_IS_PRIVATE           = 4024;
    }
}
