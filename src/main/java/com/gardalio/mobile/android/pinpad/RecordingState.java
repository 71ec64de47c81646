package com.gardalio.mobile.android.pinpad;

import android.os.Bundle;

/**
 * Each state carries a fixed int so it can be stored in and read back from a Bundle.
 */
public enum RecordingState {
    NONE(0),
    RECORDING(1),
    RECORDED(2),
    PLAYBACK(3);

    private int value;

    RecordingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps the int stored under name back to a state; values 0 to 3 map to their matching
     * constant. A bundle without the key gives RECORDING, as for the browser tab, which records
     * logins on any page.
     */
    public RecordingState readState(Bundle bundle, String name) {
        RecordingState rc = RECORDING;
        switch (bundle.getInt(name, RECORDING.getValue())) {
            case 0:
                rc = NONE;
                break;
            case 1:
                rc = RECORDING;
                break;
            case 2:
                rc = RECORDED;
                break;
            case 3:
                rc = PLAYBACK;
                break;
            default:
                break;
        }

        return rc;
    }
}
