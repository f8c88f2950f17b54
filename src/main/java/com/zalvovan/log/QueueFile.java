/*
 * Keeps a first-in first-out queue of JSON records in a file under the app's files directory,
 * using tape's FileObjectQueue so records outlive the process. Every public method first calls
 * init, which builds the queue once an application context exists. JSONConverter writes each
 * record as UTF-8 text and parses stored bytes back into a JSONObject. peek hands back the head
 * record and removes it. If the queue could not be built, add does nothing, peek returns null and
 * size returns 0.
 */
package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.squareup.tape.FileObjectQueue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton queue of JSON records kept in the file "Zalvovan_Fail_Log" under the app's files
 * directory. Records stay there across process restarts.
 */
public class QueueFile {
    private final String TAG = "QueueFile";
    /**
     * Stays null until init succeeds; while it is null the public methods log and fall back
     * instead of throwing.
     */
    FileObjectQueue<JSONObject> fileObjectQueue = null;

    private QueueFile() {

    }

    public static QueueFile getInstance() {
        // The holder class is loaded, and the instance created, only on the first call, and JVM
        // class initialization runs that creation once.
        return QueueFile.QueueFileHolder.instance;
    }

    /**
     * Synchronized so two threads cannot both open the file. With no context yet it returns
     * without building anything, so a later call tries again.
     */
    private synchronized void init() {
        if (fileObjectQueue != null) return;


        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        try {
            QueueFile.JSONConverter jsonConverter = new QueueFile.JSONConverter();
            File file = new File(context.getFilesDir(), "Zalvovan_Fail_Log");
            fileObjectQueue = new FileObjectQueue<JSONObject>(file, jsonConverter);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void add(JSONObject jsonObject) throws Exception {
        init();

        if (jsonObject == null) {
            Log.e(TAG, "jsonObject is null");
            return;
        }

        if (fileObjectQueue == null) {
            Log.e(TAG, "fileObjectQueue is null");
            return;
        }
        fileObjectQueue.add(jsonObject);
    }

    public synchronized JSONObject peek() throws Exception {
        init();

        if (fileObjectQueue == null) {
            Log.e(TAG, "fileObjectQueue is null");
            return null;
        }
        int size = fileObjectQueue.size();

        Log.v(TAG, "fileObjectQueue.size() " + size);
        // An empty queue yields null instead of reaching tape's peek.
        if (size == 0)
            return null;
        // Reads the head and then removes it, so this is a take rather than a plain peek: with two
        // records queued, one call returns the older one and leaves size 1.
        JSONObject object = fileObjectQueue.peek();
        fileObjectQueue.remove();
        return object;
    }

    public int size() {
        init();

        if (fileObjectQueue == null) {
            Log.e(TAG, "fileObjectQueue is null");
            return 0;
        }
        return fileObjectQueue.size();
    }


    public class JSONConverter implements FileObjectQueue.Converter<JSONObject> {
        @Override
        public JSONObject from(byte[] bytes) throws IOException {
            if (bytes == null) {
                Log.e(TAG, "bytes is null");
                return null;
            }

            JSONObject jsonObject = null;
            // A null or unparsable payload comes back as null rather than an exception.
            try {
                String string = new String(bytes);
                jsonObject = new JSONObject(string);
            } catch (JSONException e) {
                e.printStackTrace();

                return null;
            }

            return jsonObject;
        }

        @Override
        public void toStream(JSONObject jsonObject, OutputStream outputStream) throws IOException {
            if (jsonObject == null) {
                Log.e(TAG, "jsonObject is null");
                return;
            }

            if (outputStream == null) {
                Log.e(TAG, "outputStream is null");
                return;
            }

            try {
                // The stream is closed once the bytes are written; encoding and write errors are
                // only printed and never reach tape.
                outputStream.write(jsonObject.toString().getBytes("UTF-8"));
                outputStream.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private static class QueueFileHolder {

        static final QueueFile instance = new QueueFile();
    }
}
