package com.fennolor.art.studio.g;

import android.os.AsyncTask;

import com.fennolor.art.studio.util.FileHelper;

import net.lingala.zip4j.exception.ZipException;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous task. Loads a list of file names in background
 * and invokes callback to deliver result to UI thread
 */
public class ListFetchTask extends AsyncTask<String, Integer, List<String>>{
    private Callback callback;
    /**
     * Passed to loadFileList as is; it is null if setCancelFlag was never called.
     */
    private AtomicBoolean cancelFlag;

    public interface Callback {
        void onSuccess(List<String> list);
        void onFailure();
    }

    /**
     * Sets callback
     * @param callback callback
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sets the flag that signals cancellation
     * @param cancelFlag cancellation AtomicBoolean instance
     */
    public void setCancelFlag(AtomicBoolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    /**
     * Fetches list in background
     * @param strings the three values passed on to the file helper
     * @return null or list
     */
    @Override
    protected List<String> doInBackground(String ... strings) {
        // At least three arguments are required, or this throws ArrayIndexOutOfBoundsException.
        String serverUrl = strings[0];
        String extractedPath = strings[1];
        String packedFileName = strings[2];

        List<String> list = null;
        try {
            list = FileHelper.loadFileList(serverUrl, extractedPath, packedFileName, cancelFlag);
        }
        catch (ZipException e) {
        }

        return list;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     *
     * @param list Null if failure
     */
    @Override
    protected void onPostExecute(List<String> list) {
        super.onPostExecute(list);

        // With no callback set, the result is discarded.
        if (callback != null) {
            if (list == null) {
                callback.onFailure();
            }
            else {
                callback.onSuccess(list);
            }
        }

    }
}
