package com.brametix.mastermuraibatuaudiotrack;

import android.os.AsyncTask;

/**
 * A running "Track info" fetch. It calls back from onPostExecute, so a cancelled task calls
 * nothing back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
