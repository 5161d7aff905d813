/*
 * Fetches the message list from the API and replaces the locally stored messages with it in a
 * single content-provider batch. Handling an intent only enqueues the call, and the rewrite
 * happens later in the callback. Concrete subclasses decide where the data lives by supplying the
 * contract, the provider authority and the operation that clears old rows.
 */
package com.gallatec.transittracker.messages;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.gallatec.transittracker.api.Api;
import com.gallatec.transittracker.api.NullOnFailureCallback;
import com.gallatec.transittracker.util.CardContract;
import com.gallatec.transittracker.model.api.Message;
import com.gallatec.transittracker.model.api.MessagesResponse;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public abstract class GetMessagesService extends IntentService {

    public GetMessagesService() {
        super("GetMessagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Call<MessagesResponse> call = Api.loadMessages(getApplicationContext());

        // The call is asynchronous, so onHandleIntent returns before the response arrives, and the
        // batch is built in the callback rather than on the service's worker thread.
        call.enqueue(new NullOnFailureCallback<MessagesResponse>() {
            @Override
            public void onResponse(Call<MessagesResponse> call, Response<MessagesResponse> response) {
                MessagesResponse messagesResponse = response != null ? response.body() : null;
                if (messagesResponse != null) {
                    // The clear operation is added first because applyBatch runs operations in
                    // list order; if it came later it would delete the fresh inserts. An empty
                    // message list still clears the old rows.
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();

                    // Remove old messages.
                    batch.add(createClearOperation());

                    // Add fresh messages.
                    for (Message message : messagesResponse.getMessages()) {
                        ContentProviderOperation operation = ContentProviderOperation
                                .newInsert(getDataSource().getMessagesUri())
                                .withValues(getDataSource().buildMessageValues(message.getDate(), message.getText()))
                                .build();
                        batch.add(operation);
                    }

                    // Failures are only logged, so no caller is told and the stored messages may
                    // be left unchanged.
                    try {
                        getContentResolver().applyBatch(getAuthority(), batch);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    protected abstract CardContract getDataSource();

    protected abstract String getAuthority();

    /**
     * Must return an operation that removes the existing message rows; it runs before every insert
     * in the batch.
     */
    protected abstract ContentProviderOperation createClearOperation();
}
