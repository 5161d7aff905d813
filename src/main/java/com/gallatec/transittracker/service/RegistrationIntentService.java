/*
 * Registers this device's messaging token with the app's backend. It runs on the IntentService
 * worker thread, so the blocking token and network calls are allowed here. A stored preference
 * flag records success and makes later runs return at once until something clears it.
 */
package com.gallatec.transittracker.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.util.Preferences;
import com.gallatec.transittracker.model.api.SimpleResponse;
import com.gallatec.transittracker.model.api.Token;

import retrofit2.Response;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Once the server has accepted a token, every later start does nothing.
        if (Preferences.getFlag(R.string.preferences_gcm_token_sent, false, this)) {
            return;
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);

            Token tokenObj = new Token(getString(R.string.agency), "android", getString(R.string.app_type), token);
            Response<SimpleResponse> tokenResponse = Api.createClient(this).registerDeviceToken(tokenObj).execute();

            // The flag is set only when the response body reports success. A failed call, or any
            // exception caught below, leaves the flag false, so the next start of the service
            // retries.
            if (tokenResponse != null && tokenResponse.body() != null && tokenResponse.body().isSuccess()) {
                // Flag token as sent.
                Preferences.setFlag(R.string.preferences_gcm_token_sent, true, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
