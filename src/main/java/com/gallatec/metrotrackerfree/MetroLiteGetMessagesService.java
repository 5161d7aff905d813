/*
 * Fetches messages for the free flavour: it names the provider authority, deletes the stored
 * messages before a refresh, and reads its settings from a new MetroLiteConfig.
 */
package com.gallatec.metrotrackerfree;

import android.content.ContentProviderOperation;

import com.gallatec.metrotrackerfree.provider.MetroLiteProvider;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.messages.GetMessagesService;

public class MetroLiteGetMessagesService extends GetMessagesService {

    @Override
    protected String getAuthority() {
        return "com.gallatec.metrotracker.provider.metro_lite";
    }

    /**
     * The delete has no selection, so it targets every row under messageUri.
     */
    @Override
    protected ContentProviderOperation createClearOperation() {
        return ContentProviderOperation.newDelete(MetroLiteProvider.messageUri).build();
    }

    /**
     * Builds a new MetroLiteConfig on each call rather than reusing one.
     */
    @Override
    protected CardContract getDataSource() {
        return new MetroLiteConfig();
    }
}
