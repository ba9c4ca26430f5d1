/*
 * Downloads a URL to a file over OkHttp and tracks the outcome in static fields for polling.
 * download enqueues an asynchronous request on one lazily built shared client. Its callback
 * streams the body to savePath and reports progress, success or failure to a listener. The default
 * listener writes those reports into mState and mProgress, which getDownloadState and getProgress
 * return, so with it only one download at a time can be followed. copyFile and ensureFileDirExist
 * are standalone file helpers.
 */
package com.game.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    private static final int STATE_IDLE = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_DOWNLOADSUCCESS = 2;
    private static final int STATE_REQUESTFAIL = -1;
    private static final int STATE_RESPONSEFAIL = -2;

    /**
     * Shared by every download and holds one of the STATE_ values; onFail stores its code argument
     * directly, so -1 and -2 line up with the two failure constants.
     */
    private static int mState = STATE_IDLE;
    private static int mProgress = 0;
    private static OkHttpClient mHttpClient = null;
    private static String TAG = "DownloadManager";
    // 默认的下载回调
    private static final OnDownloadListener mListener = new OnDownloadListener(){

        @Override
        public void onSuccess(String path)
        {
            mState = STATE_DOWNLOADSUCCESS;
        }

        //下载进度监听
        @Override
        public void onProgress(int progress)
        {
            mState = STATE_DOWNLOADING;
            mProgress = progress;
        }

        //下载失败
        @Override
        public void onFail(int code, String errorInfo)
        {
            mState = code;
            Log.i(TAG, "onFail = " + code);
        }
    };

    //默认下载回调下载
    public static void download(String url, String savePath){
        // Polling callers should use this overload, since only mListener updates the fields the
        // getters read.
        download(url, savePath, mListener);
    }

    //获取下载状态
    public static int getDownloadState()
    {
        return mState;
    }

    //获取下载进度
    public static int getProgress()
    {
        return mProgress;
    }

    //自定义回调下载
    public static void download(String url, String savePath, OnDownloadListener listener){

        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient();
        }
        // Set before the request is queued, so a poll right after the call already sees
        // downloading before any progress arrives.
        mState = STATE_DOWNLOADING;
        Request request = new Request.Builder().url(url).build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                ensureFileDirExist(savePath);
                File file = new File(savePath);

                // 如果存在则删除
                if (file.exists()){
                    // The old file is removed before the status check, so a non-success response
                    // still leaves no file at savePath.
                    file.delete();
                }
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    fos = new FileOutputStream(file);
                    long total = response.body().contentLength();
                    long current = 0;
                    while ((len = is.read(buf)) != -1){
                        current += len;
                        fos.write(buf, 0, len);
                        // Percentage of bytes so far over the declared length, e.g. 2048 of 4096
                        // gives 50; reports are skipped when the length is unknown (-1) or zero,
                        // so progress then stays at its last value.
                        int progress = (int) (current * 1.0f / total * 100);
                        if (total > 0) listener.onProgress(progress);
                    }
                    //执行写入操作
                    fos.flush();
                    fos.close();
                    listener.onSuccess(savePath);

                } catch (Exception e) {
                    // Any read, write or HTTP-status failure lands here as STATE_RESPONSEFAIL,
                    // while failures before a response arrives go through onFailure as
                    // STATE_REQUESTFAIL.
                    listener.onFail(STATE_RESPONSEFAIL, "onResponse Exception");
                } finally{
                    try {
                        if (is != null){
                            is.close();
                        }
                        if (fos != null){
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(STATE_REQUESTFAIL, "onFailure");
            }
        });
    }

    //外部调用的接口
    public interface OnDownloadListener{
        void onSuccess(String savePath);
        void onProgress(int progress);
        void onFail(int downloadState,String errorInfo);
    }

    public static boolean copyFile(String srcFile, String targetFile){
        File src = new File(srcFile);
        // Returns false without touching the target when the source is missing or is a directory;
        // otherwise an existing target is deleted first and then rewritten.
        if (!src.exists() || !src.isFile()) {
            return false;
        }
        File dst = new File(targetFile);
        if (dst.exists()) {
            dst.delete();
        }
        try (FileInputStream is = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            is.close();
            fos.flush();
            fos.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 目录不存在则生成目录
     */
    public static void ensureFileDirExist(String filePath){
        File file = new File(filePath);
        if (file.exists()) {
            return;
        }
        // Creates only the missing parent directories of filePath, never the file itself, and does
        // nothing if the file or its parent already exists.
        File parentFile = file.getParentFile();
        if (parentFile.exists()) {
            return;
        }
        parentFile.mkdirs();
    }
}
