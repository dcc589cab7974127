/*
 * Provides app-wide logging shaped like android.util.Log, which only takes effect after
 * createInstance has built the singleton from a Context and enableDebugLog(true) has set the debug
 * flag. Each static v/d/i/w/e/enter/exit call goes through log and _log, which filter on the debug
 * flag and LEVEL, print to logcat, and then build a tab-separated line for write. write appends
 * that line to sOutFile, which stays null until enableFileOut(true) creates the directory and
 * starts a fresh file. sendLog pauses file output, POSTs the log file on a worker thread, reports
 * the result to a Handler and then restores output, coordinating with enableFileOut through
 * sOutFile and sPausedOutFile under the Log.class lock.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Printer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;

/**
 * {@link android.util.Log}に似せた独自Logクラス。デバッグ用。
 * 内容をファイルに保存する。このクラスでデバッグ用ログを出力するかどうかコントロールできる。
 * ログファイルはアプリの内部ストレージ(getFilesDir)配下に出力され、
 * デバッグモードでない場合はログ出力されないようになっている。
 */
public class Log implements Printer {
	
	/** このクラス用タグ */
	public static final String TAG = "Log";
	/** 出力タグの前に付けるプレフィックス */
	public static final String TAG_PREFIX = "ULP_";
	
	/** ASERTエラーログレベル */
	public static final int ASSERT = 7;
	/** エラーログレベル */
	public static final int ERROR = 6;
	/** インフォメーションログレベル */
	public static final int INFO = 5;
	/** ワーニングログレベル */
	public static final int WARN = 4;
	/** デバッグログレベル */
	public static final int DEBUG = 3;
	/** バーボーズログレベル */
	public static final int VERBOSE = 2;
	
	/**
	 * アプリ名
	 */
	public static String sAppName = "UlizaPlayer";
	
	/**
	 * Current log file, or null when file output is off; write and makeLogFile read it without
	 * holding the Log.class lock, so it is volatile to make changes from other threads visible.
	 */
	private static volatile File sOutFile;
	
	/** sendLogで一時停止中の出力ファイル(Log.classで排他) */
	private static File sPausedOutFile;
	
	/**
	 * ファイル出力フラグ
	 */
	public static final int FILE_OUTPUT = Integer.parseInt("1");
    /**
     * 出力ディレクトリ名
     */
    public static final String DIR_NAME = sAppName;
    /**
     * 出力ファイル名
     */
    public static final String FILE_NAME = Build.MODEL + "_" + sAppName + ".log";
    /**
     * タイムゾーン
     */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");
    /**
     * 改行文字
     */
    public static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * ログ出力文字に追加するシビリティ
	 */
	private static final char[] CHR = { '0', '0', 'V', 'D', 'W', 'I', 'E', 'A' };
	/**
	 * デバッグフラグ
	 */
	private static boolean sIsDebug = false;
	/** 
	 * エラーログレベル
	 * デバッグフラグ(sIsDebug)によって変更される
	 * */
	static public int LEVEL = Log.enableDebugLog(false);

	/** このクラスのシングルトンインスタンス */
	private static Log sInstance = null;
	/** ログ出力タグ */
	private String mTag = TAG_PREFIX + sAppName;
    /**
     * ログレベル
     * デフォルトはVERBOSE
     */
    private int mLevel = VERBOSE;
    
	/** ログ出力ディレクトリパス */
	public final String DIR;
	/** ログ出力ファイルパス */
	public final String FILE;
    
	/** 未使用のデバッグフラグ */
	private static final boolean DDEBUG = false;

    /**
     * ログレベルの設定
     * @param isEnable デバッグログを有効にするかどうか
     * @return 設定されたログレベル
     */
    public static int enableDebugLog(boolean isEnable) {
    	// Runs before the flag changes, so the trace of this call is governed by the old flag:
    	// turning debug on drops its own trace, and turning it off logs it if debug was on. During
    	// static init sInstance is still null, so it is a no-op.
    	Log.enter(Log.TAG, "enableDebugLog", "isEnable=" + isEnable);
        sIsDebug = isEnable;
        // With debug off, _log returns before the level test anyway, so ERROR (6) matters only as
        // the stored threshold; with VERBOSE (2), every level from 2 up passes.
        int lv = isEnable ? Log.VERBOSE : Log.ERROR;
        Log.LEVEL = lv;
        return lv;
    }
    
    /**
     * Every instance needs a Context to derive DIR and FILE, so this constructor only throws.
     */
    private Log() {
		/** コンテキスト無しでの生成は不可 */
		throw new IllegalStateException();
	}
	
	/**
	 * Example: if getFilesDir() is /x/files, then DIR is /x/files/UlizaPlayer/ and FILE is that
	 * plus Build.MODEL + "_UlizaPlayer.log".
	 */
	private Log(Context context) {
		if ( context == null ) {
			throw new IllegalStateException();
		}
		DIR = context.getFilesDir().getPath() + "/" + DIR_NAME + "/";
		FILE = DIR + FILE_NAME;
	}
	
	/**
	 * 新たにインスタンスを生成する
	 */
	public static synchronized Log createInstance(Context context) {
		// The first Context wins; later calls return the existing instance and ignore their
		// argument.
		if ( sInstance == null ) {
			sInstance = new Log(context);
		}
		return sInstance;
	} 

	/**
	 * android.util.Printer実装
	 * 
	 * @param _msg
	 *            : message
	 */
    @Override
    public void println(String _msg) {
        // mLevel stays VERBOSE in this class, so this normally routes to Log.v; _log prefixes the
        // tag again, giving "ULP_ULP_UlizaPlayer".
        switch(mLevel) {
        case Log.ERROR:     { Log.e(mTag, _msg);    break; }
        case Log.INFO:	 	{ Log.i(mTag, _msg);	break; } 
        case Log.WARN:  	{ Log.w(mTag, _msg);	break; }
        case Log.DEBUG:	 	{ Log.d(mTag, _msg);	break; }
        case Log.VERBOSE: 	{ Log.v(mTag, _msg);	break; }
        default:			{ Log.v(mTag, _msg);	break; }
        }
	}
    
	/**
	 * 未捕捉例外をログファイルに出力するハンドラを登録する
	 */
	public static void registUncaughtException() {
		Log.enter(TAG, "registUncaughtException", "");
		// The previous default handler is captured so that the crash is still passed on after it
		// is logged.
		final Thread.UncaughtExceptionHandler savedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread th, Throwable ex) {
				// Has effect only in debug mode; an already-open file is kept, otherwise a fresh
				// file replaces the old one. The following call turns file output off whatever its
				// state was before.
				Log.enableFileOut(true);	/** とりあえずファイル出力ON */
				// ERROR passes the level filter under either LEVEL value, so the stack trace
				// reaches the file whenever debug is on.
				Log.e(TAG, "", ex);			/** クラッシュ値をログに出力する */
				Log.enableFileOut(false);
				/** 保存しておいたインスタンスを呼ぶ */
				savedUncaughtExceptionHandler.uncaughtException(th, ex);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
	/**
	 * 関数の開始ログレベルでの出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _methodName 呼び元となるメソッド名
	 */
	public static void enter(String _className, String _methodName) {
		// enter and exit log at DEBUG (3), so they are dropped while LEVEL is ERROR; passing a
		// method name adds a "[method] " prefix in _log.
		log(Log.DEBUG, _className, _methodName, "ENTER:");
	}

	/**
	 * 関数の開始ログレベルでの出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _methodName 呼び元となるメソッド名
	 * @param _message 呼び元の処理
	 */
	public static void enter(String _className, String _methodName, String _message) {
		log(Log.DEBUG, _className, _methodName, "ENTER: " + _message);
	}

	/**
	 * 関数の終了ログレベルでの出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _methodName 呼び元となるメソッド名
	 * @param _message 呼び元の処理
	 */
	public static void exit(String _className, String _methodName, String _message) {
		log(Log.DEBUG, _className, _methodName, "EXIT: " + _message);
	}

	/**
	 * バーボーズでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 */
	public static void v(String _className, String _message) {
		// A null method means _log adds no bracketed method prefix.
		log(Log.VERBOSE, _className, null, _message);
	}
	
	/**
	 * バーボーズでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 * @param tr 例外
	 */
	public static void v(String _className, String _message, Throwable tr) {
		// tr is dereferenced by stackTraceMessage, so every Throwable overload needs a non-null
		// exception.
		log(Log.VERBOSE, _className, null, _message + stackTraceMessage(tr));
	}
	
	/**
	 * デバッグでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 */
	public static void d(String _className, String _message) {
		log(Log.DEBUG, _className, null, _message);
	}

	/**
	 * デバッグでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 * @param tr 例外
	 */
	public static void d(String _className, String _message, Throwable tr) {
		log(Log.DEBUG, _className, null, _message + stackTraceMessage(tr));
	}

	/**
	 * ワーニングでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 */
	public static void w(String _className, String _message) {
		log(Log.WARN, _className, null, _message);
	}

	/**
	 * ワーニングでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 * @param tr 例外
	 */
	public static void w(String _className, String _message, Throwable tr) {
		log(Log.WARN, _className, null, _message + stackTraceMessage(tr));
	}

	/**
	 * インフォメーションログでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 */
	public static void i(String _className, String _message) {
		log(Log.INFO, _className, null, _message);
	}

	/**
	 * インフォメーションログでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 * @param tr 例外
	 */
	public static void i(String _className, String _message, Throwable tr) {
		log(Log.INFO, _className, null, _message + stackTraceMessage(tr));
	}

	/**
	 * エラーログでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 */
	public static void e(String _className, String _message) {
		log(Log.ERROR, _className, null, _message);
	}

	/**
	 * エラーログでのログ出力を行う
	 * @param _className 呼び元となるクラス名
	 * @param _message ログ出力でに出す値
	 * @param tr 例外
	 */
	public static void e(String _className, String _message,Throwable tr) {
		log(Log.ERROR, _className, null, _message + stackTraceMessage(tr));
	}

    
    /**
     * スタックトレース
     */
    public static String stackTraceMessage(Throwable tr) {
        // Renders printStackTrace output into a String so it can be appended to a message and
        // written to logcat and the file.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

	/**
	 * ログ出力のEntry
	 * 
	 * @param _level
	 *            : ログレベル
	 * @param _tag
	 *            : ログタグ
	 * @param _method
	 *            : メソッド名
	 * @param _message
	 *            : ログメッセージ
	 */
	public static void log(int _level, String _tag, String _method, String _message) {
		// Until createInstance has run, every logging call returns here without output.
		Log log = sInstance;
		if ( log == null ) return;
		log._log(_level, _tag, _method, _message);
	}
	
	/**
	 * ログ出力の実処理。コンソールとファイルに出力する
	 * 
	 * @param _level
	 *            : ログレベル
	 * @param _tag
	 *            : ログタグ
	 * @param _method
	 *            : メソッド名
	 * @param _message
	 *            : ログメッセージ
	 */
	private void _log(int _level, String _tag, String _method, String _message) {
		/** デバッグモードでなければログは取らない */
		if ( !sIsDebug ) {
			// The debug flag is checked first, so with debug off nothing reaches logcat or the
			// file at any level.
			return;
		}
		/** レベルが低い時は出力しない */
		if ( _level < Log.LEVEL ) {
			// Example: with LEVEL = ERROR (6), WARN (4) returns here while ERROR (6) and ASSERT
			// (7) continue.
			return;	
		}
		/** アプリ名プレフィックス付加 */
		_tag = TAG_PREFIX + _tag;
		
		/** メッセージの作成 */
		_message = (_method == null ? "" : "[" + _method + "] ") + _message;
		
		/** コンソール出力 */
		switch ( _level ) {
		case Log.ERROR:    	{ android.util.Log.e(_tag, _message);	break; }
		case Log.INFO:    	{ android.util.Log.i(_tag, _message);	break; }
		case Log.WARN:     	{ android.util.Log.w(_tag, _message);	break; }
		case Log.DEBUG:     { android.util.Log.d(_tag, _message);	break; }
		case Log.VERBOSE: 	{ android.util.Log.v(_tag, _message);	break; }
		// ASSERT (7) has no case of its own and falls through to verbose in logcat, though the
		// file line still carries 'A'.
		default: 			{ android.util.Log.v(_tag, _message);	break; }
		}
		
		/** 時刻取得 */
		String time = toString(Calendar.getInstance(TIME_ZONE));
		
		/** スレッド取得 */
		long threadId = Thread.currentThread().getId();
		// Thread id and name go into each file line so interleaved output from several threads can
		// be told apart.
		String threadName = Thread.currentThread().getName();

		/**
		 * 以下の形でログ文字列を構成する
		 * レベル文字	タイムスタンプ	アプリ名	スレッドID	スレッド名	タグ	ログ出力内容
		 */
		_message =
		CHR[_level] + "\t"
		+ time + "\t"
		+ sAppName + "\t"
		+ threadId + "\t"
		+ threadName + "\t"
		+ _tag + "\t"
		+ _message + NEWLINE;
		
		// CHR is indexed by level (2→V, 3→D, 4→W, 5→I, 6→E, 7→A), so the level must be at most 7
		// here; write ignores the path argument and uses sOutFile.
		write(FILE, _message);
	}
	
	/**
	 * ファイルへの出力ON/OFF
     * 
	 * @param isFileOut
	 *            ファイルの出力フラグ
	 */
	public static void enableFileOut(boolean isFileOut) {
		// Traced before any state changes, so this trace lands in the file that is current at this
		// point.
		Log.enter(TAG, "enableFileOut", "isEnable=" + isFileOut);
		Log host = sInstance; 
		if ( host == null ) return;
		
		// Turning off also clears sPausedOutFile, which stops a running sendLog upload from
		// restoring the old file afterwards.
		if ( !isFileOut ) {
			/** OFF */
			synchronized (Log.class) {
				sOutFile = null;
				sPausedOutFile = null;
			}
			return;
		}
		
		/** デバッグモードでなければファイル出力しない */
		if ( !sIsDebug ) {
			// Only enabling depends on debug mode; disabling above always works.
			return;
		}
		/** ONの場合サンドボックス内に書き込む
		 * ディレクトリ作成とファイル作成をする
		 */
		/** ディレクトリの作成を行う */
		if ( !host.makeDir() ) {
			// If the directory cannot be made, sOutFile stays null and write keeps dropping lines.
			return;
		}
		/** ファイルの作成を行う */
		host.makeLogFile();
	}
	
    /**
     * サンドボックスにログファイルを作成する
     * 既に作成済みの場合は何もしない
     */
    private synchronized void makeLogFile() {
    	// Repeated enables keep the current file; only the first enable after output was off
    	// deletes the old log and starts a new one.
    	if ( sOutFile != null ) {
    		return;
    	}
        /** 保存先サンドボックスファイル初期化 */
        sOutFile = new File(FILE);
        /** 既存のログファイルを削除する */
        sOutFile.delete();
    }
    
	/**
	 * ログファイルへメッセージを追記する
	 * 出力先は{@link #enableFileOut}で作成したファイル
	 * 
	 * @param _path
	 *            ログ出力ファイルパス(未使用)
	 * @param _message
	 *            出力メッセージ
	 */
    public static void write(String _path, String _message) {
        // write is public, so it repeats the debug check that _log already makes.
        if ( !sIsDebug ) {
            return;
        }
		// A local snapshot of the volatile field keeps one file for this call, even if output is
		// turned off meanwhile.
		File outFile = sOutFile;
		if ( outFile == null ) {
			return;
		}
    	FileOutputStream out = null;
    	BufferedWriter writer = null;
    	try {
    		/** 出力用ストリーム */
            out = new FileOutputStream(outFile, true);	/** 追記モード */
			writer = new BufferedWriter(new OutputStreamWriter(out), 8192);/** 8kバッファリング */
			writer.append(_message);
        } catch(IOException ex) {
        	// Errors go straight to android.util.Log, not to this class, so a failing write does
        	// not feed back into write.
        	android.util.Log.e(TAG_PREFIX + Log.TAG, "Failed to write log", ex);
        } finally {
        	if ( writer != null ) {
        		try {
					// Closing the writer flushes its buffer to out; without it the appended text
					// would not reach the file.
					writer.close();
				} catch (Exception ex) {
					android.util.Log.e(TAG_PREFIX + Log.TAG, "Failed to write log", ex);
				}
        	}
        	if ( out != null ) {
				try {
					out.close();
				} catch (IOException ex) {}
			}
		}
    }
	
    /**
	 * ログの出力先となるフォルダを作成する
     * 
     * @return
     * 	メソッド結果判定値
     * 	true→ サンドボックス内にフォルダが存在するか作成に成功
     * 	false→ サンドボックス内にフォルダ作成に失敗
	 */
	private boolean makeDir() {
		// Returns false for an empty path rather than letting mkdirs run on it.
		if ( TextUtils.isEmpty(DIR) ) {
			return false;
		}
		File dir = new File(DIR);
        // A plain file already at DIR counts as failure, because the log file cannot be created
        // under it.
        if( dir.exists() ){
            if( dir.isDirectory() ){
                return true;
            }else{
            	android.util.Log.d(Log.TAG_PREFIX + Log.TAG, "file already exists");
            	return false;
            }
        }else{
            if(! dir.mkdirs() ){
            	android.util.Log.d(Log.TAG_PREFIX + Log.TAG, "mkdirs() failed");
            	return false;
            }
        }
        return true;
	}
	
	/**
	 * 時刻文字列取得.<br>
	 * yyyy/MM/dd HH:mm:ss.SSS 形式
	 * 
	 * @param _cal
	 * @return
	 */
	public static String toString(Calendar _cal) {
		// Capacity 23 is the exact length of "yyyy/MM/dd HH:mm:ss.SSS" for a four-digit year.
		StringBuilder ret = new StringBuilder(23);
		ret.append(_cal.get(Calendar.YEAR)).append('/');
		// Calendar months are 0-based, so January (0) becomes 1 and is padded to "01".
		int burst = _cal.get(Calendar.MONTH) + 1;
		if ( burst < 10 ) ret.append('0');
		ret.append(burst).append('/');
		burst = _cal.get(Calendar.DATE);
		if ( burst < 10 ) ret.append('0');
		ret.append(burst).append(' ');
		burst = _cal.get(Calendar.HOUR_OF_DAY);
		if ( burst < 10 ) ret.append('0');
		ret.append(burst).append(':');
		burst = _cal.get(Calendar.MINUTE);
		if ( burst < 10 ) ret.append('0');
		ret.append(burst).append(':');
		burst = _cal.get(Calendar.SECOND);
		if ( burst < 10 ) ret.append('0');
		ret.append(burst).append('.');
		// Milliseconds are padded to three digits: 7 becomes "007" and 45 becomes "045".
		burst = (int)(_cal.getTimeInMillis() % 1000l);
		if ( burst < 10 ) {
			ret.append("00");
		} else if ( burst < 100 ) {
			ret.append('0');
		}
		ret.append(burst);
		return ret.toString();
	}
	
    /**
     * ログファイルを指定URLへ送信し、結果をHandlerへ通知する(what=1234)
     */
    public static void sendLog(final Context context, final String url, final Handler callback) {
    	Log.enter(TAG, "sendLog", "");
    	final Log host = sInstance; 
        if ( host == null ) return;
        // Does nothing, and never calls the Handler, when debug is off or no instance exists.
        if ( !sIsDebug ) return;
        
        /** ログファイル作成を中止 */
        final File fileBackup;
        // Clearing sOutFile makes write drop messages during the upload, so none are appended
        // while the file is read; sPausedOutFile records which file to restore.
        synchronized (Log.class) {
            fileBackup = sOutFile;
            sOutFile = null;
            sPausedOutFile = fileBackup;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = host.sendLog(context, url);
                // The message has what=1234 and carries the result String as obj; it is sent from
                // the worker thread to the Handler's looper.
                callback.sendMessage(Message.obtain(callback, 1234, result));
                /** 処理が終わったらログファイル作成も復帰 */
                synchronized (Log.class) {
                    // Restores only if no enableFileOut(false) ran during the upload (it clears
                    // sPausedOutFile) and no enableFileOut(true) set a new file meanwhile.
                    if ( sPausedOutFile == fileBackup ) {
                        if ( sOutFile == null ) {
                            sOutFile = fileBackup;
                        }
                        sPausedOutFile = null;
                    }
                }
            }
        });
        thread.start();
    }

	/**
	 * Reads the file at FILE, not sOutFile, so it uploads whatever is at that path even if file
	 * output was off.
	 */
	private String sendLog(Context context, String url) {
		File file = new File(FILE);
		FileInputStream in = null;
		byte[] data = null;
		try {
			in = new FileInputStream(file);
			data = new byte[(int) file.length()];
			android.util.Log.d(Log.TAG_PREFIX + Log.TAG, "log file size=" + file.length());
			in.read(data);
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			// A failure result is the exception's simple class name, for example
			// "FileNotFoundException" when no log file exists yet.
			return e.getClass().getSimpleName();
		} catch(IOException e) {
			e.printStackTrace();
			return e.getClass().getSimpleName();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch(Exception e) {
			}
		}
					
		// Sends the bytes as a synchronous POST on the calling worker thread, labelled as UTF-8
		// plain text.
		HttpTraffic httpTraffic = new HttpTraffic(context);
		httpTraffic.url = url;
		httpTraffic.method = "POST";
		httpTraffic.requestData = data;
		httpTraffic.requestContentType = "text/plain; charset=UTF-8";
		httpTraffic.sendRequestSync();
		// When e is set, its simple class name is returned; otherwise the response body is logged
		// and returned.
		if ( httpTraffic.e != null ) {
			return httpTraffic.e.getClass().getSimpleName();
		} else {
			String str = httpTraffic.getStringFromResponse();
			android.util.Log.d(Log.TAG_PREFIX + Log.TAG, str);
			return str;
		}
	}
	
}
