/*
 * Plays a video onto a caller-given Surface through a decoder driven from one worker thread. start
 * launches the thread, which prepares the decoder and reports status 0 with the duration. It then
 * loops, waiting on lock and drawing a frame each time it wakes, until stopped is set. The
 * decoder's signal callback and stop() both notify lock and may set stopped. After the loop the
 * worker stops and releases the decoder and reports status 3.
 */
package app.video.gift;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

public class VideoGiftPlayer {
    public VideoGiftPlayer.StatusCallback callback = null;
    public Surface surface = null;
    public int width = 0;
    public int height = 0;
    public String videoPath = null;
    public ResultWrapper decoder = null;
    public Thread workerThread = null;
    public boolean stopped = true;
    public Object lock = new Object();
    /**
     * Called by the decoder; each signal wakes the worker for one frame, and signal 1 also ends
     * playback.
     */
    public ResultWrapper.Signal syncCallback = new ResultWrapper.Signal() {
        @Override
        public void onSignal(int signal) {
            synchronized (lock) {
                // 信号 1 时结束播放
                if (signal == 1) {
                    stopped = true;
                }
                lock.notify();
            }
        }
    };
    public Runnable workerTask = new Runnable() {
        @Override
        public void run() {
            Log.d("VideoGiftPlayer", "thread start!");
            // Surface and signal are attached only while the decoder is uninitialized, so the
            // surface must be set before the first start.
            if (!decoder.isInitialized()) {
                decoder.setSurface(surface);
                decoder.setSignal(syncCallback);
            }
            // Any nonzero result aborts: -1 reports status 1, and another code such as -5 reports
            // 2. The decoder is then closed and released, and no status 3 is sent.
            int result = decoder.prepare(videoPath, width, height);
            if (result != 0) {
                if (callback != null) {
                    // 1: prepare 返回 -1，2: 其他错误
                    int status = (result == -1) ? 1 : 2;
                    callback.onStatus(status, 0);
                }
                decoder.close();
                decoder.release();
                return;
            }
            if (callback != null) {
                // 0: 开始播放
                callback.onStatus(0, decoder.getDuration());
            }
            synchronized (lock) {
                while (true) {
                    try {
                        // The wait ends on a notify or after 10 seconds; after a timeout with
                        // stopped still false, a frame is drawn anyway.
                        lock.wait(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (stopped) {
                        break;
                    }
                    decoder.drawFrame();
                }
            }
            Log.d("VideoGiftPlayer", "thread end!");

            decoder.stop();
            decoder.close();
            decoder.release();

            if (callback != null) {
                // 3: 播放已停止
                callback.onStatus(3, 0);
            }
        }
    };

    public VideoGiftPlayer(Context context) {
        decoder = new ResultWrapper();
    }

    // 设置状态回调
    public void setCallback(VideoGiftPlayer.StatusCallback callback) {
        this.callback = callback;
    }

    // 设置视频文件源
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    // 用户设置surface用于视频渲染，且设置渲染视频的大小。
    public void setSurface(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    // 用户调用接口启动视频渲染
    public boolean start() {
        // A live worker means playback is already running, so no second thread is made and true is
        // still returned.
        if (workerThread != null && workerThread.isAlive()) {
            return true;
        }
        workerThread = new Thread(workerTask);
        workerThread.setName("VideoGiftThread");
        // Cleared before the thread starts so the worker's loop does not exit on its first check.
        stopped = false;
        workerThread.start();
        return true;
    }

    //用户调用接口停止视频渲染
    public void stop() {
        // The flag is set before notify so the woken worker sees it and exits. The worker then
        // releases the decoder and reports 3. workerThread is kept, so a start() before that
        // worker has ended starts no second one on the same decoder.
        stopped = true;
        synchronized (lock) {
            try {
                lock.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface StatusCallback {
        void onStatus(int type, int value);
    }
}
