/*
 * Maps the numeric statuses of the ad loaders to fixed names for log lines. A code that has no
 * case here still yields text, so no log line ends up empty.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

/**
 * Names of the status codes the ad loaders return, for logs.
 */
public class LoaderErrors {

    private LoaderErrors() {
    }

    /**
     * Returns the constant name for each listed code. Any other value, negatives included, falls
     * to the default, so 3 gives "UNKNOWN(3)" and the raw number stays in the log.
     */
    public static String stringFromLoaderError(int status) {
        switch (status) {
            case 0:
                return "SUCCESS";
            case 1:
                return "INVALID_PARAMETER";
            case 2000:
                return "SYSTEM_ERROR";
            case 2001:
                return "WRAPPER_MERGE_FAILED";
            // 2002 and 2004 are the two failures AdParseUtil returns; 2003 has no case and prints
            // as UNKNOWN(2003).
            case 2002:
                return "XML_PARSE_ERROR";
            case 2004:
                return "NO_AD";
            case 2005:
                return "REDIRECT_LIMIT_EXCEEDED";
            // Codes from 10000 up are named for transfer outcomes: I/O, HTTP status, timeout,
            // connection and cancellation.
            case 10000:
                return "IO_ERROR";
            case 10004:
                return "HTTP_ERROR";
            case 10005:
                return "HTTP_NOT_FOUND";
            case 10006:
                return "NO_DATA";
            case 10008:
                return "CANCELLED";
            case 10011:
                return "HTTP_NO_CONTENT";
            case 10013:
                return "HTTP_BAD_REQUEST";
            case 10014:
                return "TIMEOUT";
            case 10015:
                return "CONNECTION_FAILED";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }
}
