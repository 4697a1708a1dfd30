/*
 * Lets subclasses override no-argument doInBackground and onPostExecute hooks. The typed
 * ZAsyncTask overrides call these hooks, and the result passed on is always null.
 */
package com.music.taihe.sdk.utils.task;

/**
 * 无参数，无返回值的AsyncTask的另一种实现
 */
public abstract class SimpleTask extends ZAsyncTask<Void, Void, Void> {

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        doInBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onPostExecute();
    }
	
}
