// Stands in for Google Play services' PendingResult (com.google.android.gms.common.api): the stand-in
// APIs finish their work when called, so the result is already there.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/**
	 * Allowed on the main thread, unlike Play services' await.
	 */
	public R await(long time, TimeUnit unit) {
		return result;
	}

	/** The callback runs on the main thread. */
	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
