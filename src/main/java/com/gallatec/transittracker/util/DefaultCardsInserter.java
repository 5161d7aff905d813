/*
 * Inserts a subclass's starter cards the first time the card table is found empty, then records
 * that in shared preferences so later calls do nothing.
 */
package com.gallatec.transittracker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

public abstract class DefaultCardsInserter {

  protected Context context;
  protected abstract void insertCards();

  protected abstract CardContract getCardContract();
  protected DefaultCardsInserter(Context context) {
    this.context = context;
  }

  public void insertDefaultCards() {

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Checked on the calling thread; once true, no background work is started.
    boolean inserted = prefs.getBoolean("default_cards_inserted", false);

    if (!inserted) {
      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {

          Cursor c = null;
          boolean empty = false;
          try {
            c = getCardContract().queryAll(context);
            // A null cursor counts as empty, the same as a cursor with no rows.
            if (c == null || !c.moveToFirst()) {
              //  no card(s) found
              empty = true;
            }
          } finally {
            if (c != null) {
              c.close();
            }
          }

          // The flag is set only after an empty check and insertion; if cards already exist it
          // stays false, so the query runs again on each call.
          if (empty) {
            insertCards();

            //  indicate the cards have been inserted
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("default_cards_inserted", true);
            e.commit();
          }
          return null;
        }
      };
      task.execute();
    }
  }
}
