package com.draridor.android.push.model;

import com.draridor.model.Meta;

/**
 * The part every push payload (the "json" extra of a GCM message) has: its meta. Gson fills it
 * through the no-argument constructor.
 */
public class BasePushMessage {
	private Meta meta;

	public BasePushMessage() {}

	public BasePushMessage(Meta meta) {
		this.meta = meta;
	}

	public Meta getMeta() {
		return meta;
	}
}
