/*
 * Background task that builds the Room database named QuararelDB off the main thread while a
 * progress dialog is shown. onPreExecute shows the dialog, doInBackground builds the MyAppDb
 * instance, and onPostExecute dismisses the dialog.
 */
package com.quararel.sakonmm.mystuffs;

import android.annotation.SuppressLint;
import android.arch.persistence.room.Room;
import android.os.AsyncTask;

import com.quararel.sakonmm.dialogs.Progress;

public class CallDB extends AsyncTask<Void, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    private MyActivity activity;
    private Progress progressDialog;

    private MyAppDb database;

    public CallDB(MyActivity activity, Progress progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        database = Room.databaseBuilder(activity, MyAppDb.class, "QuararelDB").build();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground returns, so the dialog closes only once the
        // build has finished.
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }
}
