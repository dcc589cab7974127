package jp.co.welnono.videoads.tracking.macro;

import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Replaces bracketed macros (brackets included, e.g. "[CACHEBUSTING]") in tracking URIs.
 */
public interface IMacroConverter {

    boolean isSupportedMacro(String macro);

    /**
     * @return the value for the macro, not yet URL-encoded
     */
    String convertMacroString(String macro, IAdvertisingInfo adsInfo);
}
