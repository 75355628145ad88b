/*
 * Keeps access-token sessions for several user ids in one private SharedPreferences file, and
 * moves sessions in and out of Android parcels. Each session's token, refresh token, lifetime and
 * creation value sit under keys prefixed with the user id. A comma-separated string lists the
 * known ids, and a separate long key marks the current user. save() writes the per-user keys and
 * adds the id to the list, the get methods read them back, and delete/clear remove them while
 * keeping the list and current-user key in step. upgradeFromOld() moves a legacy single-user
 * layout into this one; readers only see legacy data after it has run.
 */
package com.talderex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class Session extends JData implements Parcelable {
	public static boolean DEBUG = false;
    /**
     * Written under the version key on every save; upgradeFromOld treats a stored value below 1,
     * or none at all, as the legacy layout.
     */
    private static final int VERSION = 1;

	/**
	 * Rebuilds a Session through the Parcel constructor, so that constructor's read order must
	 * match writeToParcel.
	 */
	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
		@Override
		public Session createFromParcel(Parcel in) {
			return new Session(in);
		}

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}
	};

	@Expose @SerializedName("douban_user_id") public long userId;
	@Expose @SerializedName("access_token") public String accessToken;
	@Expose @SerializedName("expires_in") public long expiresIn;
	@Expose @SerializedName("refresh_token") public String refreshToken;
	/**
	 * create has no serialized name, so Gson uses the field name. The no-arg constructor sets it
	 * to the current wall-clock time in milliseconds.
	 */
	@Expose public long create;

	public Session() {
		create = System.currentTimeMillis();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: userId, accessToken,
	 * refreshToken, expiresIn, create.
	 */
	public Session(Parcel in) {
		super();
		userId = in.readLong();
		accessToken = in.readString();
		refreshToken = in.readString();
		expiresIn = in.readLong();
		create = in.readLong();
	}

	/**
	 * Builds a Session for each non-blank id in the stored list, filling missing per-user keys
	 * with empty strings and zeros. Returns null, not an empty set, when the list key was never
	 * written; a stored empty string gives an empty set. Unlike get(), entries with an empty
	 * access token are still included.
	 */
	public static Set<Session> getSessions(Context context){
		SharedPreferences sp = context.getSharedPreferences("douban_session",
				Context.MODE_PRIVATE);

		String idsStr = sp.getString("douban_user_ids",null);

		Set<Session> sessions = null;
		if (idsStr != null) {
			sessions = new HashSet<Session>();
			String[] idsSplit = idsStr.split(",");
			for (String idStr : idsSplit) {
				if(!idStr.trim().equals("")){
					// An entry that is not a plain decimal long makes Long.parseLong throw
					// NumberFormatException, which escapes this method.
					final long userId = Long.parseLong(idStr);
					String accessToken = sp.getString(Session.getCurrentKey(userId, "access_token"),"");
					String refreshToken = sp.getString(Session.getCurrentKey(userId, "refresh_token"), "");
					long expiresIn = sp.getLong(Session.getCurrentKey(userId, "expires_in"), 0);
					long created = sp.getLong(Session.getCurrentKey(userId,"create"), 0);
					Session session = new Session(userId, accessToken,refreshToken , expiresIn,created);
					sessions.add(session);
				}

			}
		}

		return sessions;
	}

	/**
	 * A current-user id of 0 (the default when the key is absent) or a negative id yields null;
	 * any positive id is passed to get(context, id).
	 */
	public static Session get(Context context){
        SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
        long userId = sp.getLong("douban_current_user_id", 0);
        Session session = null;
        if(userId > 0){
        	session =  get(context,userId);
        }
        
        return session;
	}
	
	/**
	 * Returns a session only when the id is in the stored list and its access token is non-empty;
	 * otherwise returns null. userid is unboxed, so passing null throws NullPointerException.
	 */
	public static Session get(Context context,Long userid) {
        SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
        long userId = userid;
        Session session = null;
        if (isUserIdExists(context, userId)) {
        	String accessToken = sp.getString(getCurrentKey(userId,"access_token"), "");
            String refreshToken = sp.getString(getCurrentKey(userId,"refresh_token"), "");
            long expiresIn = sp.getLong(getCurrentKey(userId,"expires_in"), 0);
            long created = sp.getLong(getCurrentKey(userId,"create"), 0);
            session = new Session(userId,accessToken,refreshToken,expiresIn,created);
            // A missing access-token key reads as the empty default, so a listed id without stored
            // keys counts as no session.
            if(session.accessToken.equals("")){
            	session = null;
            }
        }
        return session == null ? null :session;
    }
	

	/**
	 * Returns a new mutable set, so callers can change it without touching storage. An absent or
	 * empty list gives an empty set, and blank entries, such as the tail of "12,", are skipped.
	 */
	public static Set<Long> getUserIds(Context context){
		SharedPreferences sp = context.getSharedPreferences("douban_session",
				Context.MODE_PRIVATE);
		String idsStr = sp.getString("douban_user_ids", null);
		Set<Long> idSet = new HashSet();
		if (idsStr != null && idsStr.length()>0) {
			String[] idsSplit = idsStr.split(",");
			for (String idStr : idsSplit) {
				if(!idStr.trim().equals("")){
					idSet.add(Long.parseLong(idStr));
				}
			}
		}
		return idSet;
	}


	private static boolean isUserIdExists(Context context,long userId){
		Set<Long> userIds = getUserIds(context);
		if(userIds.contains(userId)){
			return true;
		}
        return false;
	}
	
	/**
	 * Rewrites the list without userId and commits it on its own editor. The new string follows
	 * HashSet order and ends with a comma: removing 34 from {12, 34} stores "12,", which readers
	 * accept because they skip blank entries. Returns the remaining ids.
	 */
	private static Set<Long> deleteUserid(Context context,long userId){
		Set<Long> userIds = getUserIds(context);
		userIds.remove(userId);
		StringBuilder sb = new StringBuilder();
        for(long id : userIds){
        	sb.append(id).append(",");
        }
        String idsStr = sb.toString();
        final SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("douban_user_ids",idsStr);
        editor.commit();
        return userIds;
	}
	
	/**
	 * Removes every key in the file: all sessions, the id list, the current-user key and the
	 * stored version.
	 */
	public static void clear(Context context){
		SharedPreferences sp = context.getSharedPreferences("douban_session",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear().commit();
	}

	public void save(final Context context) {
		this.save(context,true);
	}
	
    /**
     * Writes the four per-user keys and the layout version, adds userId to the list if absent,
     * optionally marks it current, and commits everything in one editor. A null token passed to
     * putString removes that key rather than storing a value.
     */
    public void save(final Context context,boolean isCurrent) {
    	final SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = sp.edit();
    	editor.putString(getCurrentKey(userId,"access_token"), accessToken);
    	editor.putString(getCurrentKey(userId,"refresh_token"), refreshToken);
    	editor.putLong(getCurrentKey(userId,"expires_in"), expiresIn);
    	editor.putLong(getCurrentKey(userId,"create"), create);
    	editor.putInt("version", VERSION);
    	
    	// Each list entry is compared as text with userId. The list comes from committed storage,
    	// not from edits pending in this editor.
    	String idsStr = sp.getString("douban_user_ids","");
    	boolean contains = false;
    	if(!idsStr.equals("")){
    		String[] strs = idsStr.split(",");
    		for(String s : strs){
        		if(s.equalsIgnoreCase(String.valueOf(userId))){
        			contains = true;
        			break;
        		}
        	}
    	}
    	// List "12" with userId 34 becomes "12,34". After deleteUserid has left "12,", appending
    	// gives "12,,34"; readers skip the blank middle entry.
    	if(!contains){
    		if(idsStr.equals(""))
    			idsStr = String.valueOf(userId);
    		else
    			idsStr = idsStr + "," +userId;
    		 editor.putString("douban_user_ids",idsStr);
    	}
    	if(isCurrent){
    		editor.putLong("douban_current_user_id", userId);
    	}
        editor.commit();
    }

    /**
     * deleteUserid commits the list change on its own editor before this editor commits. The two
     * editors touch different keys, so both changes land.
     */
    public void delete(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.remove(getCurrentKey(this.userId, "access_token"));
        editor.remove(getCurrentKey(this.userId,"refresh_token"));
        editor.remove(getCurrentKey(this.userId,"expires_in"));
        editor.remove(getCurrentKey(this.userId,"create"));
        
        long currentUserId = sp.getLong("douban_current_user_id",0);
        if(currentUserId == userId){
        	editor.remove("douban_current_user_id");
        }
        deleteUserid(context, userId);
        editor.commit();

    }

    /**
     * True once create plus expiresIn is smaller than the current time in whole seconds.
     */
    public boolean isExpired() {
        return create + expiresIn < System.currentTimeMillis() / 1000;
    }


	/**
	 * Lets the readers rebuild a session from stored values without resetting create to the
	 * current time.
	 */
	private Session(long userId, String accessToken,String refreshToken, long expiresIn,long create) {
		this.userId = userId;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
		this.create = create;
	}

	@Override
	public String toString() {
		return "Session{" +
				"userId=" + userId +
				", accessToken='" + accessToken + '\'' +
				", refreshToken='" + refreshToken + '\'' +
				", expiresIn=" + expiresIn +
				", create=" + create +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the Parcel constructor's read order.
		out.writeLong(userId);
		out.writeString(accessToken);
		out.writeString(refreshToken);
		out.writeLong(expiresIn);
		out.writeLong(create);
	}

	/***
	 * get user key, formatted as "<id>_<postfix>"
	 */
	private static String getCurrentKey(long oid, String postfix) {
		// For example, id 42 with suffix "access_token" gives the key "42_access_token".
		return String.format("%d_%s", oid,postfix);
	}
	
	/**
	 * Throws IllegalArgumentException and writes nothing when userId is not in the stored list.
	 */
	public static void setCurrentUser(Context context,long userId){
		SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Set<Long> ids = getUserIds(context);
		if(!ids.contains(userId)){
			throw new IllegalArgumentException("it's not contain use "+userId);
		}
        editor.putLong("douban_current_user_id", userId);
        editor.commit();
	}
	
	/**
	 * Works like delete() but takes an id instead of a Session. The per-user keys are removed in
	 * one commit and the id leaves the list in a second. Between the two commits the id is still
	 * listed but has no token, which get() reports as null.
	 */
	public static void clear(Context context,long userId){
		SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long currentUserId = sp.getLong("douban_current_user_id",0);
        if(currentUserId == userId){
        	editor.remove("douban_current_user_id");
        }
    	editor.remove(getCurrentKey(userId, "access_token"));
    	editor.remove(getCurrentKey(userId,"refresh_token"));
    	editor.remove(getCurrentKey(userId,"expires_in"));
    	editor.remove(getCurrentKey(userId,"create"));
    	editor.commit();
        deleteUserid(context, userId);
	}

    /**
     * 将旧版单用户存储的 session 迁移为按用户 id 存储的格式
     * @param context
     */
    public static void upgradeFromOld(Context context){

        final SharedPreferences sp = context.getSharedPreferences("douban_session",
                Context.MODE_PRIVATE);

        // A missing version key reads as 0, so files that save() never wrote count as the legacy
        // layout.
        int oldVersion = sp.getInt("version",0);
        if(oldVersion < 1){
            long oldUserId = sp.getLong("douban_user_id",0);
            // Runs only when the legacy id key holds a positive id. This method never writes the
            // version key; save() sets it later.
            if(oldUserId > 0){
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("douban_user_ids",String.valueOf(oldUserId));
                // Reads through sp see committed values, so the legacy values are read before the
                // removals below take effect.
                editor.putString(getCurrentKey(oldUserId,"access_token"), sp.getString("access_token",""));
                editor.putString(getCurrentKey(oldUserId,"refresh_token"), sp.getString("refresh_token",""));
                editor.putLong(getCurrentKey(oldUserId,"expires_in"), sp.getLong("expires_in", 0));
                editor.putLong(getCurrentKey(oldUserId, "create"), sp.getLong("create", 0));
                editor.putLong("douban_current_user_id",oldUserId);


                // The legacy keys are removed in the same commit, so a later run finds no legacy
                // id and does nothing.
                editor.remove("douban_user_id");
                editor.remove("access_token");
                editor.remove("refresh_token");
                editor.remove("expires_in");
                editor.remove("create");
                editor.commit();
            }
        }
    }
}
