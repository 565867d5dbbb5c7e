/*
 * Immutable value holder for one account's session and sharing settings: a token with its expiry,
 * the user's name, email and Facebook id, and four flags. All eleven values are set once by the
 * constructor and only read back through getters, so changing any value means building a new
 * instance.
 */
package com.draridor.model;

public class Permissions {
    private final String id;
    private final String token;
    private final String expires;

    private final String first_name;
    private final String last_name;
    private final String email;
    private final String facebook_id;

    /**
     * The four flags are read through is-prefixed getters that keep the underscore names as
     * written, for example isTwitter_update.
     */
    private final boolean twitter_update;
    private final boolean facebook_publish_checkins;
    private final boolean facebook_publish_stream;
    private final boolean facebook_offline_access;
	
    /**
     * Arguments are stored as given, with no checks, so any String may be null; expires stays raw
     * text and is never parsed into a time.
     */
    public Permissions(String id, String token, String expires,
			String first_name, String last_name, String email,
			String facebook_id, boolean twitter_update,
			boolean facebook_publish_checkins, boolean facebook_publish_stream,
			boolean facebook_offline_access) {
		super();
		this.id = id;
		this.token = token;
		this.expires = expires;
		this.first_name = first_name;
		this.last_name = last_name;
		this.email = email;
		this.facebook_id = facebook_id;
		this.twitter_update = twitter_update;
		this.facebook_publish_checkins = facebook_publish_checkins;
		this.facebook_publish_stream = facebook_publish_stream;
		this.facebook_offline_access = facebook_offline_access;
	}
	
	public String getId() {
		return id;
	}
	public String getToken() {
		return token;
	}
	public String getExpires() {
		return expires;
	}
	public String getFirst_name() {
		return first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public String getEmail() {
		return email;
	}
	public String getFacebook_id() {
		return facebook_id;
	}
	public boolean isTwitter_update() {
		return twitter_update;
	}
	public boolean isFacebook_publish_checkins() {
		return facebook_publish_checkins;
	}
	public boolean isFacebook_publish_stream() {
		return facebook_publish_stream;
	}
	public boolean isFacebook_offline_access() {
		return facebook_offline_access;
	}
}
