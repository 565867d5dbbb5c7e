/*
 * Stand-in for the Facebook SDK's Request (com.facebook, not served as a jar). Nothing is sent
 * anywhere: the me request answers, on the main thread, the Facebook account the open session is
 * signed in as (see Session), or an error when the session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				Response response;
				if (session != null && session.isOpened()) {
					user = new GraphUser(session.getAccountId());
					response = new Response(null);
				} else {
					response = new Response("the session is not open");
				}
				if (callback != null) {
					callback.onCompleted(user, response);
				}
			}
		});
	}
}
