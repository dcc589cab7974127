/*
 * Builds the framework PreferenceManager in onCreate through its hidden (Activity, int)
 * constructor, then calls its hidden methods by name. addPreferencesFromResource inflates a screen
 * and installs it with setPreferences, and the screen is bound to a ListView built in
 * onCreateView. Binding is tried both after the view is created and after preferences are added,
 * because either may come first; it only happens once both exist. Any failed reflective lookup or
 * call is rethrown as IllegalStateException.
 */
package jp.co.welnono.ulizaplayer.android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The framework's preference screen (android.preference) in a support Fragment. PreferenceManager
 * keeps the members that a fragment needs hidden, so they are reached by reflection.
 */
public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            // getActivity() is passed straight in, so this relies on the fragment being attached
            // when onCreate runs.
            mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that bindPreferences skips binding while no view exists, for example when
        // preferences are added between onDestroyView and the next onCreateView.
        mList = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed as the root, which is null on the first call.
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        // Either may still be missing, because this runs both from onViewCreated and from
        // addPreferencesFromResource.
        if (screen != null && mList != null) {
            screen.bind(mList);
        }
    }

    /**
     * Looks the method up by exact parameter types on every call. If a platform lacks that
     * signature, the lookup throws NoSuchMethodException, which surfaces as IllegalStateException
     * at the caller rather than as a null result.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
