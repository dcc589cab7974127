package jp.co.welnono.ulizaplayer;

/**
 * An activity that shows one alert dialog on behalf of its fragments.
 */
public interface AlertDialogControlInterface {
    void showAlertDialog(String title, String message, String positive, String negative);

    boolean isShowingAlertDialog();

    void dismissAlertDialogFragment();
}
