// Stand-in for the KernelSwitchObserver library (com.nkahoang.kernelswitchobserver, not on Maven
// Central). Instead of listening to kernel uevents it reads the switch's state file
// (/sys/class/switch/<name>/state) once a second while started, and reports the state when it
// differs from the last one read (the first reading included).
package com.nkahoang.kernelswitchobserver;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class GenericHardwareObserver {

    private static final long POLL_INTERVAL_MS = 1000;

    private final String mHardwareName;
    private final File mStateFile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UEventStateChangeHandler mChangeHandler;
    private String mLastState;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            String state = readState();
            if (state != null && !state.equals(mLastState)) {
                mLastState = state;
                if (mChangeHandler != null) {
                    mChangeHandler.OnUEventStateChange(state);
                }
            }
            mHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public GenericHardwareObserver(String hardwareName) throws HardwareNotFoundException {
        mHardwareName = hardwareName;
        mStateFile = new File("/sys/class/switch/" + hardwareName + "/state");
        if (!mStateFile.canRead()) {
            throw new HardwareNotFoundException(hardwareName);
        }
    }

    public String getHardwareName() {
        return mHardwareName;
    }

    public void setOnUEventChangeHandler(UEventStateChangeHandler handler) {
        mChangeHandler = handler;
    }

    public void start() {
        mHandler.removeCallbacks(mPoll);
        mLastState = null;
        mHandler.post(mPoll);
    }

    public void stop() {
        mHandler.removeCallbacks(mPoll);
    }

    private String readState() {
        try (BufferedReader reader = new BufferedReader(new FileReader(mStateFile))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }
}
