/*
 * Turns any failed call into an onResponse call with both arguments null.
 */
package com.gallatec.transittracker.api;

import retrofit2.Call;
import retrofit2.Callback;

public abstract class NullOnFailureCallback<T> implements Callback<T> {

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		onResponse(null, null);
	}
}
