package jp.co.welnono.videoads.tracking.macro;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the exact macro strings a converter accepts, brackets included. Lookup is an exact,
 * case-sensitive set match, and adding the same macro twice has no effect.
 */
public abstract class MacroConverterBase
    implements IMacroConverter {

    /**
     * The variable have a display name of this macro converter
     */
    private String mName;

    /**
     * The variable accumulates the macro string which this converter is able to convert
     */
    private Set<String> mSupportedMacro;

    // Constructor
    //==========================================================

    /**
     * You have to initialize the instance and add supported macro for your convenience
     */
    public MacroConverterBase(
            String name) {
        this.mName = name;

        this.mSupportedMacro = new HashSet<String>();
    }

    // implements Object
    //==========================================================

    @Override
    public String toString() {
        return "MacroConverter [Name=" + this.mName + "]";
    }

    // support macro add
    //==========================================================

    /**
     * You have to use this method to add supported macro string
     * @param supportedMacro
     */
    protected void addSupportedMacro(String supportedMacro) {
        // Store the macro in the same form the tracking regex extracts it, brackets included, e.g.
        // "[CACHEBUSTING]". Otherwise it is never reported as supported.
        this.mSupportedMacro.add(supportedMacro);
    }

    @Override
    public boolean isSupportedMacro(String supportedMacro) {
        if (this.mSupportedMacro.contains(supportedMacro)) {
            return true;
        }

        return false;
    }

    // Static final variables
    //==========================================================

    /**
     * tag is used at application side logging
     */
    private static final String TAG = MacroConverterBase.class.getSimpleName();

}
