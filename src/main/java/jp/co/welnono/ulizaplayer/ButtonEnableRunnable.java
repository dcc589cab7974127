/*
 * Re-enables the listener's button when run; SendLogClickListener posts it with a ten-second delay
 * right after disabling that button on a tap.
 */
package jp.co.welnono.ulizaplayer;

import jp.co.welnono.ulizaplayer.utility.Log;

class ButtonEnableRunnable implements Runnable {
    final SendLogClickListener listener;

    ButtonEnableRunnable(SendLogClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        Log.enter(SettingsFragment.TAG, "run", "");
        listener.button.setEnabled(true);
    }
}
