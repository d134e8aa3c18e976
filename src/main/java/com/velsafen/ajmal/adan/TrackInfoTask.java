package com.velsafen.ajmal.adan;

import android.os.AsyncTask;

/** SKELETON: the base of the tasks that fetch a track's info. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
}
