/*
 * Buffers text lines in a bounded in-memory queue and appends them to a log file from a background
 * writer thread. init resets the file (prefix plus "cat"), creates the queue and calls start to
 * launch the writer. add enqueues lines from any caller, and finish queues a sentinel that makes
 * the writer exit after earlier lines.
 */
package com.netease.rum.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * LogSystem，存储日志到文件
 *
 */
public class LogSystem {
    /**
     * Set once the file object exists; a second init returns 0 without starting another writer.
     */
    private boolean mHasInit = false;

    private boolean mHasStart = false;

    private BlockingQueue<String> mQueue = null;

    private File mFile = null;

    private BufferedWriter mOut = null;// 输出流

    /**
     * Capacity used whenever the queue is created; once it is full, add drops further lines.
     */
    private int mLength = 500;

    public synchronized int init(Context context, int length, String logPathPrefix) {
        if (context == null) {
            LogUtil.i("RUM", "LogSystem [init] context is null, [init] fail");
            return 0;
        }

        if (mHasInit) {
            LogUtil.i("RUM", "LogSystem [init] has init");
            return 0;
        }

        try {
            mFile = new File(logPathPrefix + "cat");

            // An existing log is deleted and recreated empty so each init starts fresh; a missing
            // file is left for the writer's append stream to create.
            if (mFile != null && mFile.exists()) {
                LogUtil.i("RUM", "LogSystem [init] delete file");
                mFile.delete();
                mFile.createNewFile();
            }

            mHasInit = true;
        } catch (Exception e) {
            LogUtil.i("RUM", "LogSystem [init] Exception=" + e);
        }

        if (length < 500) {
            mLength = 500;
        } else {
            mLength = length;
        }

        // A queue already created by an earlier add is kept, so lines added before init are
        // written once the thread starts.
        if (mQueue == null) {
            mQueue = new ArrayBlockingQueue<String>(mLength);
        }

        return start();
    }

    public synchronized void add(String info) {
        if (mQueue == null) {
            mQueue = new ArrayBlockingQueue<String>(mLength);
        }

        try {
            // offer returns false rather than blocking when the queue is full, so the line is
            // silently lost; the appended newline means no added line can equal the bare finish
            // sentinel.
            mQueue.offer(info + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("RUM", "LogSystem [add] Exception = " + e.toString());
        }
    }

    public int start() {
        if (mFile == null) {
            LogUtil.i("RUM", "LogSystem [Thread] mFile is null , [start] fail");
            return 0;
        }

        if (!mHasInit) {
            LogUtil.i("RUM", "LogSystem [Thread] not initialized yet");
            return 0;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mQueue != null) {
                        String info = mQueue.take();

                        if (info.equals("finish")) {
                            break;
                        }

                        try {
                            if (mFile != null) {
                                // The file is reopened in append mode and closed for every line,
                                // so each line reaches disk before the next take.
                                mOut = new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(mFile, true)));
                            }
                            if (mOut != null) {
                                mOut.write(info);
                            }
                        } catch (IOException e) {
                            LogUtil.i("RUM", "LogSystem [Thread] IOException =" + e);
                        } finally {
                            if (mOut != null) {
                                try {
                                    mOut.close();
                                } catch (IOException e) {
                                    LogUtil.i("RUM",
                                            "LogSystem [Thread] finally IOException =" + e);
                                }
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    // An interrupt while blocked in take ends the writer and leaves queued lines
                    // unwritten.
                    LogUtil.i("RUM", "LogSystem [Thread] InterruptedException =" + e);
                }
            }
        });
        thread.start();

        mHasStart = true;

        return 1;
    }

    public boolean isInit() {
        return mHasInit;
    }

    public boolean isStart() {
        return mHasStart;
    }

    public void finish() {
        if (mFile == null) {
            LogUtil.i("RUM", "LogSystem [finish] mFile is null , [finish] fail");
            return;
        }

        if (mQueue != null) {
            // The sentinel goes behind pending lines, waiting for room when the queue is full, so
            // everything queued earlier is written before the writer exits.
            try {
                mQueue.put("finish");
            } catch (InterruptedException e) {
                LogUtil.i("RUM", "LogSystem [finish] InterruptedException =" + e);
            }
        }
    }

}
