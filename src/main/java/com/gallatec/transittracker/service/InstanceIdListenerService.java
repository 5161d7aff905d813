/*
 * When the instance-ID token is refreshed, this clears the stored "token sent" flag and then
 * starts the registration service. The order matters: that service returns at once while the flag
 * is still set.
 */
package com.gallatec.transittracker.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.util.Preferences;

public class InstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Preferences.setFlag(R.string.preferences_gcm_token_sent, false, this);
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
