package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * View에 필요한 Data를 Network를 통해 요청하고 전달 받는 클래스
 */
public class GameReviewNetwork {
    private static final String TAG = GameReviewNetwork.class.getName();

    /**
     * Bitmap을 가져오기 위한 Listener
     */
    public interface GetBitmapListener {
        /**
         * bitmap을 가져왔을 때 호출
         *
         * @param status 상태 값. 0일 때 정상. 0을 제외한 값은 문제 발생
         * @param bitmap bitmap
         */
        void onGet(int status, Bitmap bitmap);
    }

    /**
     * URL로부터 image를 다운로드하여 반환
     *
     * @param context  애플리케이션 or activity context
     * @param imageUrl 이미지가 있는 URL
     * @param listener 이미지 다운로드 제어를 위한 listener
     */
    public static void getBitmap(final Context context, final String imageUrl, final GetBitmapListener listener) {
        // The cache file name is the last path segment of the URL. Two URLs that end in the same
        // name share one cached file, and any query string stays part of the name.
        String filename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
        final String fullPath = context.getFilesDir() + "/" + filename;
        File file = new File(context.getFilesDir(), filename);
        // A cached file is decoded on the caller's thread and the listener runs synchronously.
        // Otherwise the listener runs later on a worker thread. A file that fails to decode still
        // reports status 0 with a null bitmap.
        if (file.exists())
            listener.onGet(0, BitmapFactory.decodeFile(fullPath));
        else
            requestBitmap(context, imageUrl, filename, file, listener);
    }

    /**
     * 이미지를 다운로드
     *
     * @param context          애플리케이션 or activity context
     * @param imageUrl         이미지가 있는 URL
     * @param filename         이미지 파일명 filename.png
     * @param file             이미지 파일
     * @param getBitmapListener 이미지를 다운받을 때 제어를 위한 listener
     */
    private static void requestBitmap(final Context context, final String imageUrl, final String filename, final File file,
                                      final GetBitmapListener getBitmapListener) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The download goes to "<name>_temp" first and is then renamed, so a partial
                    // download never appears under the name that getBitmap checks.
                    File tempFile = new File(context.getFilesDir(), filename + "_temp");

                    URL url = new URL(imageUrl);
                    InputStream is = url.openStream();
                    try {
                        OutputStream os = new FileOutputStream(tempFile);
                        try {
                            byte[] b = new byte[2048];
                            int length;
                            while ((length = is.read(b)) != -1)
                                os.write(b, 0, length);
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }

                    // If the rename does not happen, the decode below reads whatever is at the
                    // final name and still reports status 0.
                    if (tempFile.canRead() && tempFile.renameTo(file))
                        tempFile.delete();

                    Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename);
                    getBitmapListener.onGet(0, bitmap);
                } catch (IOException e) {
                    // Only IOException is mapped to status -1. This includes a malformed URL from
                    // new URL.
                    getBitmapListener.onGet(-1, null);
                }
            }
        };

        ThreadPoolExecutor threadPoolExecutor = ThreadPoolManager.getInstance().getThreadPool();
        // The download runs on its own thread when the shared pool is not available.
        if (threadPoolExecutor == null)
            new Thread(runnable).start();
        else
            threadPoolExecutor.execute(runnable);
    }

    /**
     * 리뷰 요청 할 때 사용하는 네트워크
     *
     * @param zoneUrl  접속할 URL 정보
     * @param userKey  유저키
     * @param authCode 게임서버에서 인증받은 토큰키
     * @param version  CS버전. 1.0.0.xxxx 과 같은 형식
     * @param listener HttpAsyncTask의 Listener
     */
    public static void requestGoodReview(String zoneUrl, String userKey, String authCode, String version, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer url = new StringBuffer();
        url.append(zoneUrl);
        url.append("/v2/goodReview");
        Log.d(TAG, "requestGoodReview");
        HttpAsyncTask task = new HttpAsyncTask(url.toString(), "GET");
        task.addHeader("gameToken", authCode);
        HashMap<String, String> map = new HashMap<>();
        // The channel code is fixed at "100". This is the same endpoint as
        // requestRewardGoodReview, but it uses GET and also sends kitVersion.
        map.put("channelCode", "100");
        map.put("serviceCode", Configuration.getGameCode());
        map.put("userKey", userKey);
        map.put("kitVersion", version);
        task.execute(map, listener);
    }

    /**
     * 리워드 보상을 요청하는 네트워크
     *
     * @param zoneUrl  접속할 URL 정보
     * @param userKey  유저키
     * @param authCode 게임서버에서 인증받은 토큰키
     * @param listener HttpAsyncTask의 Listener
     */
    public static void requestRewardGoodReview(String zoneUrl, String userKey, String authCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer url = new StringBuffer();
        url.append(zoneUrl);
        url.append("/v2/goodReview");
        Log.d(TAG, "requestRewardGoodReview");
        // This is a POST to the same /v2/goodReview path as requestGoodReview, without kitVersion.
        HttpAsyncTask task = new HttpAsyncTask(url.toString(), "POST");
        HashMap<String, String> map = new HashMap<>();
        map.put("userKey", userKey);
        map.put("channelCode", "100");
        map.put("serviceCode", Configuration.getGameCode());
        task.addHeader("gameToken", authCode);
        task.execute(map, listener);
    }
}
