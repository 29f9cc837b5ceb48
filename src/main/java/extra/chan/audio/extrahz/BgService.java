/*
 * Wraps a native recording library loaded as "extra-opensl" in a bound Android service whose int
 * `state` drives everything. A client binds, gets the instance through LocalBinder, sets a
 * Listener and calls init(). init() starts a polling thread running loop() and an AudioProcess
 * thread that builds the native engine and recorder, sets STATE_READY and reapplies the mute flag.
 * setMute(false) starts recording, and loop() then hands every ready native buffer to the listener
 * on the polling thread. end() or onDestroy() sets STATE_STOPPED, and an error sets STATE_ERROR;
 * either one ends the polling loop.
 */
package extra.chan.audio.extrahz;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class BgService extends Service {
    private static final String TAG = "BgService";
    /**
     * State codes: NOT_INIT -3, STOPPED -2, ERROR -1, NOT_CREATED 0, READY 1; only STOPPED and
     * ERROR end loop().
     */
    public static int STATE_ERROR = -1;
    public static int STATE_NOT_CREATED = 0;
    public static int STATE_NOT_INIT = -3;
    public static int STATE_READY = 1;
    public static int STATE_STOPPED = -2;
    /**
     * Read by the polling thread each pass, hence volatile; starting true keeps loop() idle until
     * an unmute succeeds.
     */
    public volatile boolean isMute = true;
    /**
     * Read by AudioProcess when it calls openslInit, so a change only takes effect if made before
     * init().
     */
    public int sample_rate = 48000;
    private int buffer_size = 1024;
    /**
     * Written by the service thread, AudioProcess and setMute, and read by loop() on its own
     * thread, hence volatile.
     */
    private volatile int state = STATE_NOT_INIT;
    private Listener listener;
    public static native void openslInit(int sample_rate, int buffer_size);
    public static native boolean openslCreateEngine();
    public static native boolean openslCreateAudioRecorder();
    public static native boolean openslStartRecording();
    public static native void openslSetMute(boolean mute);
    public static native int openslGetVolumeMax();
    public static native void openslShutdown();
    public static native boolean openslIsBufferReady();
    public static native short[] openslGetBuffer();

    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method below can be called.
        try {
            System.loadLibrary("extra-opensl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 封装接口
    public interface Listener {
        void onGetBuffer(short[] buffer);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.state = STATE_NOT_INIT;
        Log.e(TAG, "onCreate");
        Log.e(TAG, "rate/buffer: " + sample_rate + " / " + buffer_size);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lets a service restarted after onDestroy go back through init() instead of staying
        // stopped.
        if (this.state == STATE_STOPPED) {
            this.state = STATE_NOT_INIT;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The polling thread sees this on its next pass and exits; native resources are released
        // only by end().
        this.state = STATE_STOPPED;
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        public BgService getService() {
            return BgService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Moving to NOT_CREATED (0) keeps the loop condition true; a second call while a loop is alive
     * starts no new poller but does start another AudioProcess.
     */
    public void init() {
        state = STATE_NOT_CREATED;
        if (!isLooping) {
            isLooping = true;
            new Thread(new Runnable() {
                public void run() {
                    loop();
                }
            }).start();
        }
        // Native setup runs off the caller's thread; state stays NOT_CREATED until it finishes.
        new AudioProcess().start();

    }

    long lastBufferTime = 0;
    /**
     * Sleep in ms between passes, chosen anew each pass inside loop().
     */
    private long loopDelay = 10;
    /**
     * Cleared by loop() on exit so a later init() can start a fresh poller.
     */
    volatile boolean isLooping = false;

    /**
     * The listener runs on this thread, so a slow onGetBuffer delays the next poll.
     */
    private void loop() {
        while (this.state != STATE_STOPPED && this.state != STATE_ERROR) {
            if (!isMute) {
                loopDelay = 4;
                // Drains every ready buffer before sleeping: with two ready, both are delivered
                // and the sleep becomes 10 ms; with none, it stays 4 ms, and while muted it is 5
                // ms.
                while (openslIsBufferReady()) {
                    lastBufferTime = System.currentTimeMillis();
                    short[] result = openslGetBuffer();
                    // Copied to a local so a concurrent setListener(null) cannot clear it between
                    // the null check and the call.
                    Listener listener = this.listener;
                    if (listener != null) {
                        listener.onGetBuffer(result);
                    }
                    loopDelay = 10;
                }
            } else {
                loopDelay = 5;
            }
            try {
                Thread.sleep(loopDelay);
            } catch (Exception e) {
            }
        }
        Log.e(TAG, "loop end");
        isLooping = false;
    }

    /**
     * Setup order is init, engine, then recorder; a false return at any step sets STATE_ERROR,
     * which also stops the polling loop.
     */
    class AudioProcess extends Thread {
        public void run() {
            super.run();
            Log.e("AudioProcess", "run");
            try {
                openslInit(sample_rate, buffer_size);
                if (!openslCreateEngine()) {
                    Log.e("AudioProcess", "STATE_ERROR: openslCreateEngine");
                    state = STATE_ERROR;
                    return;
                }
                if (!openslCreateAudioRecorder()) {
                    Log.e("AudioProcess", "STATE_ERROR: openslCreateAudioRecorder");
                    state = STATE_ERROR;
                    return;
                }
                state = STATE_READY;
                // Applies the current flag now that the state is READY, since setMute calls made
                // earlier were ignored.
                setMute(isMute);
            } catch (Exception e) {
                e.printStackTrace();
                state = STATE_ERROR;
            } catch (Error e) {
                e.printStackTrace();
                state = STATE_ERROR;
            }
        }
    }

    public int getState() {
        return this.state;
    }

    public void setMute(boolean mute) {
        Log.e(TAG, "setMute: " + (mute ? "" : ""));
        // Outside STATE_READY the call does nothing and isMute keeps its old value.
        if (state == STATE_READY) {
            try {
                if (mute) {
                    openslSetMute(true);
                } else {
                    // Every unmute starts recording first; on failure the state becomes ERROR and
                    // isMute is left unchanged.
                    if (!openslStartRecording()) {
                        state = STATE_ERROR;
                        return;
                    }
                    openslSetMute(false);
                }
                // Updated only after the native calls succeed, so the polling thread starts
                // reading buffers only once recording is live.
                this.isMute = mute;
            } catch (Exception e) {
                e.printStackTrace();
                state = STATE_ERROR;
            } catch (Error e) {
                e.printStackTrace();
                state = STATE_ERROR;
            }
        }
    }

    public float getVolumeMax() {
        // Scales by 32768, the 16-bit sample range; for example, 16384 gives 0.5.
        return openslGetVolumeMax() / 32768f;
    }

    public void end() {
        Log.e(TAG, "end");
        try {
            // Muting first makes the polling thread stop pulling buffers before the native side
            // shuts down.
            this.isMute = true;
            openslSetMute(true);
            openslShutdown();
            // STATE_STOPPED ends the polling loop; a later onStartCommand moves it back to
            // NOT_INIT.
            this.state = STATE_STOPPED;
        } catch (Exception e) {
            e.printStackTrace();
            state = STATE_ERROR;
        } catch (Error e) {
            e.printStackTrace();
            state = STATE_ERROR;
        }
    }

    public void reset() {
        // Only the Java state changes, and NOT_INIT does not stop a running loop.
        this.state = STATE_NOT_INIT;
    }

}
