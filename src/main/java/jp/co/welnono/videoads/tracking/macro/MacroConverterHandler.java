/*
 * Combines several macro converters behind one IMacroConverter and tries them in ascending
 * priority order. register() gives each converter a unique integer key and keeps a sorted key list
 * beside a SparseArray that maps each key to its converter. Both lookups walk that list, and the
 * first converter that claims a macro answers for it, so a converter with a lower number shadows
 * later ones for the same macro.
 */
package jp.co.welnono.videoads.tracking.macro;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * The key list and the SparseArray must always hold the same keys, since lookups read the list and
 * then fetch from the array without a null check.
 */
public class MacroConverterHandler
    implements IMacroConverter {

    // Member variables
    //==========================================================

    /**
     * Store priority key (only for sorting)
     */
    private List<Integer> mKeySet;

    /**
     * Store MacroConverter with priority
     */
    private SparseArray<IMacroConverter> mMacroConverterSet;

    // Constructor, creator
    //==========================================================

    public MacroConverterHandler(Context context) {
        this.mKeySet = new ArrayList<Integer>();
        this.mMacroConverterSet = new SparseArray<IMacroConverter>();
    }

    /**
     * Register converter to use it (must having priority greater than 0)
     * @param converter
     * @param priority
     */
    public synchronized void register(IMacroConverter converter, int priority) {
        // Priorities start at 1; zero or negative values are rejected before any state changes.
        if (priority < 1) {
            throw new IllegalArgumentException("priority must be greater than 0");
        }

        int key = priority;
        // A priority that is already taken is bumped to the next free integer. For example,
        // registering A at 1, then B at 1, then C at 2 gives keys 1, 2 and 3, which are searched
        // in the order A, B, C.
        while (mKeySet.contains(key)) {
            ++key;
        }

        this.mKeySet.add(key);
        // SparseArray.append is fastest for increasing keys but also accepts a key lower than
        // existing ones.
        this.mMacroConverterSet.append(key, converter);

        // Sort mKeySet so converters are searched in priority order
        Collections.sort(this.mKeySet);
    }

    // implements IMacroConverter
    //==========================================================

    /* (non-Javadoc)
     * @see jp.co.welnono.videoads.tracking.macro.IMacroConverter#isSupportedMacro(java.lang.String)
     */
    @Override
    public boolean isSupportedMacro(String supportedMacro) {
        // With nothing registered the loop does not run and the result is false.
        for (int key : this.mKeySet) {
            IMacroConverter converter = this.mMacroConverterSet.get(key);
            if (converter.isSupportedMacro(supportedMacro)) {
                return true;
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see jp.co.welnono.videoads.tracking.macro.IMacroConverter#convertMacroString
     * (java.lang.String, jp.co.welnono.videoads.IAdvertisingInfo)
     */
    @Override
    public String convertMacroString(String macroString, IAdvertisingInfo adsInfo) {

        // The same order and the same first-match rule are used as in isSupportedMacro, so a
        // converter that reports support there is the one that converts here.
        for (int key : this.mKeySet) {
            IMacroConverter converter = this.mMacroConverterSet.get(key);

            if (converter.isSupportedMacro(macroString)) {
                return converter.convertMacroString(macroString, adsInfo);
            }
        }

        Log.d(TAG, "No converter to convert \"" + macroString + "\" was found");
        // Null signals that no converter supports the macro, so callers should check
        // isSupportedMacro before using the result.
        return null;
    }

    // Static final variables
    //==========================================================

    private static final String TAG = MacroConverterHandler.class.getSimpleName();

}
