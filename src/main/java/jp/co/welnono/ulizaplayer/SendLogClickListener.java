/*
 * Handles a tap on the log-send button. It disables and relabels the button, then passes a
 * SettingsHandler built for that button to Log.sendLog along with the remote upload URL. Finally
 * it schedules ButtonEnableRunnable to turn the button back on.
 */
package jp.co.welnono.ulizaplayer;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

class SendLogClickListener implements View.OnClickListener {
    final SettingsFragment settingsFragment;
    final Button button;
    final SettingsFragment fragment;

    SendLogClickListener(SettingsFragment settingsFragment, Button button, SettingsFragment fragment) {
        this.settingsFragment = settingsFragment;
        this.button = button;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Log.enter(SettingsFragment.TAG, "onClick", "");

        // ボタンを連打されないように無効化
        button.setEnabled(false);
        button.setText("送信済み");

        // The handler is stored on the fragment as well as passed to sendLog, so a message whose
        // what is 1234 can later replace the button's label.
        settingsFragment.mHandler = new SettingsFragment.SettingsHandler(fragment, button);
        Log.sendLog(settingsFragment.getActivity().getApplicationContext(),
                RemoteEnv.getLogUploadUrl(), settingsFragment.mHandler);

        // 10秒後にボタンを再度有効化する。
        Handler handler = new Handler();
        // new Handler() binds to the looper of the thread running onClick, so the button is
        // re-enabled on that thread after 10000 ms; the label set above is left as it is.
        handler.postDelayed(new ButtonEnableRunnable(this), 10000);
    }
}
