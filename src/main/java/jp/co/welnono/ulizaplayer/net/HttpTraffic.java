/*
 * Holds the settings and results of one HTTP exchange, and drives it through HttpClient. send()
 * finalizes url with the query parameters, takes the body for POST, and fills additionalHeaders
 * with User-Agent and cookie entries. It then hands this object to a new HttpClient, either
 * blocking or with a listener. After the client finishes, handleResponse stores cookies from a 200
 * response, runs the analyzeResponse hook, notifies the listener and drops the context and client.
 * The response fields are cleared before each run and read afterwards; subclasses customize the
 * exchange through getRequestBody, getRequestHeaders, analyzeResponse and handleResponse.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONObject;

/**
 * HTTP 通信情報とリクエストの送信
 */
public class HttpTraffic {
  /** クラス名 */
  private static String TAG = HttpTraffic.class.getSimpleName();

  public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded; charset=utf-8";

  public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

  /** HTTPコネクションタイムアウト(ミリ秒) */
  public static int TIMEOUT_DEFAULT = 10000;

  /** コンテキスト */
  protected Context mContext;

  /** HTTPコネクションタイムアウト(ミリ秒) */
  public int timeoutMilli = TIMEOUT_DEFAULT;

  /** HTTP読み込みタイムアウト(ミリ秒) */
  public int readTimeoutMilli = TIMEOUT_DEFAULT;

  /** HTTPリトライ最大回数 */
  public int retryMax = 1;

  /** 例外情報 */
  public Exception e;

  /** Request URL */
  public String url;

  /**
   * Left null here; HttpTrafficFallback stores the URL in use before its first fallback.
   */
  public String originalUrl;

  /**
   * Read together with httpAuthPassword by authenticator whenever a credential challenge is
   * answered.
   */
  public String httpAuthUserName;

  public String httpAuthPassword;

  /** サーバー証明書のパス(アセット) */
  public String sereverCertificationPath;

  /** Request type:GET,POST */
  public String method = "GET";

  /** HTTP リクエストに追加するヘッダ */
  public final Map<String, String> additionalHeaders = new TreeMap<String, String>();

  /** HTTP リクエストBODY */
  public byte[] requestData;

  public String requestDataStr;

  /**
   * A TreeMap, so getUrl appends these parameters sorted by key rather than in insertion order.
   */
  public final Map<String, String> queryParameters = new TreeMap<>();

  public String requestContentType;

  /** クッキーを使用する場合true(クッキー設定+レスポンスクッキーを保存) */
  public boolean useCookie = true;

  /** データダンプ byte数、-1:全て出力、0:出力しない */
  public int dumpSize = -1;

  /** auth */
  public Authenticator authenticator = new Authenticator() {
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
      // Answers every challenge with the current field values; httpAuthPassword must be non-null
      // at that point or toCharArray throws.
      Log.enter(TAG, "getPasswordAuthentication", "userName=" + httpAuthUserName);
      return new PasswordAuthentication(httpAuthUserName, httpAuthPassword.toCharArray());
    }
  };

  /** Response 結果 ----------------------------------------- */
  /** Response Bodyのサイズ(Content-Length分) */
  public int responseContentLength = -1;

  /** 受信したBOdyのサイズ 何らかの異常が発生したら Content-Length なるとはかぎらない */
  public int countOfBytesReceived = -1;

  /** 取得したデータなどHTTP処理時に発生するレスポンス */
  public byte[] responseData;

  /** Dataをコンテキストタイプに応じて可能なら String に変換 */
  private String mResponseStr;

  /** Responseのコンテントタイプ */
  public String responseContentType;

  /** HTTPResponseコード */
  public int statusCode = 0;
  /**
   * Read by saveResponseCookie for the "Set-Cookie" entries; null when no headers are available.
   */
  public Map<String, List<String>> responseHeaders;
  public Looper looper;
  /**
   * Created by send and nulled by close; cancel reads it to reach the running request.
   */
  protected HttpClient<HttpTraffic> mClient;

  /**
   * The context is used for the User-Agent and passed to the client; close() sets it to null once
   * a response has been handled.
   */
  public HttpTraffic(Context context) {
    mContext = context;
  }

  @Override
  protected void finalize() throws Throwable {
    Log.enter(TAG, "finalize");
  }

  /**
   * Appends each pair to a placeholder URI so Uri.Builder does the encoding, e.g. {a=1, b=2} gives
   * "a=1&b=2"; a null or empty map gives "".
   */
  public static String createQueryString(Map<String, String> parameters) {
    Log.enter(TAG, "createQueryString");

    if (parameters == null || parameters.size() == 0) {
      return "";
    }

    // The base is only a carrier for the builder; its prefix is cut off below.
    Uri uri = Uri.parse("http://dummy.com/");
    Uri.Builder builder = uri.buildUpon();
    for (String key : parameters.keySet()) {
      builder.appendQueryParameter(key, parameters.get(key));
    }

    // 先頭の "http://dummy.com/?" を取り除く
    return builder.toString().substring("http://dummy.com/?".length());
  }

  /**
   * 文字列を RFC2396 形式にエンコード
   *
   * @param target
   * @return value_UTF-8をURLEncode済文字列
   */
  public static String encodeRFC2396(String target) {
    // Form-style UTF-8 encoding, so "a b&c" becomes "a+b%26c"; returns "" if the encoding is
    // rejected.
    String value = "";
    try {
      value = URLEncoder.encode(target, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return value;
  }

  /**
   * Inverse of encodeRFC2396, so "a+b%26c" gives "a b&c"; returns "" if the encoding is rejected.
   */
  public static String decode(String target) {
    String value = "";
    try {
      value = URLDecoder.decode(target, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return value;
  }

  /**
   * Runs the exchange on the calling thread; the response fields hold the result once it returns.
   */
  public void sendRequestSync() {
    Log.enter(TAG, "sendRequestSync");
    send(null);
  }

  /**
   * Runs the exchange asynchronously; listener receives this object after cookies are saved and
   * analyzeResponse has run.
   */
  public void sendRequest(final HttpClient.Listener<? extends HttpTraffic> listener) {
    Log.enter(TAG, "sendRequest");
    send(listener);
  }

  /**
   * The steps run in order: url must be final before getRequestHeaders, because the cookie lookup
   * uses url.
   */
  protected void send(final HttpClient.Listener<? extends HttpTraffic> listener) {
    // Overwrites url with the form that includes queryParameters.
    url = getUrl();
    // Only POST asks getRequestBody; for other methods requestData is left as it is.
    if (method.equals("POST")) {
      requestData = getRequestBody();
    }
    // The return value is ignored because the method fills additionalHeaders in place.
    getRequestHeaders();

    mClient = new HttpClient<HttpTraffic>();
    clientExec(listener);
  }

  /**
   * Also used by HttpTrafficFallback to retry with the existing client after url has changed.
   */
  protected void clientExec(final HttpClient.Listener<? extends HttpTraffic> listener) {
    // 念のため
    initResponse();

    if (listener != null) {
      // 非同期処理
      mClient.execAsync(mContext, getMe(), new HttpClient.Listener<HttpTraffic>() {
        @Override
        public void onResponse(HttpTraffic result, int statusCode, Exception e) {
          HttpTraffic.this.handleResponse(listener);
        }
      });
    } else {
      // 同期処理
      mClient.execSync(mContext, getMe());
      // Even without a listener, cookies are saved, analyzeResponse runs and close clears the
      // context and client.
      handleResponse(null);
    }
  }

  /**
   * 通信結果の処理
   */
  protected <T extends HttpTraffic> void handleResponse(HttpClient.Listener<T> l) {
    Log.enter(TAG, "handleResponse");

    // レスポンス情報のダンプ
    dump();
    // クッキーの保存
    saveResponseCookie();
    analyzeResponse(mContext);

    if (l != null) {
      l.onResponse(this.<T>getMe(), statusCode, e);
    }

    close();
  }

  /**
   * After this, cancel does nothing and a further send would pass a null context to the client.
   */
  protected void close() {
    mContext = null;
    mClient = null;
  }

  /**
   * 送信中のリクエストをキャンセル
   */
  public void cancel() {
    // A local copy keeps a close() on another thread from nulling the field between the check and
    // the call.
    HttpClient<HttpTraffic> client = mClient;
    if (client == null) {
      return;
    }
    client.cancel();
  }

  protected String getUrl() {
    Uri.Builder builder = Uri.parse(url).buildUpon();
    for (String key : queryParameters.keySet()) {
      builder.appendQueryParameter(key, queryParameters.get(key));
    }
    return builder.toString();
  }

  public void appendQueryParameter(String key, String value) {
    // Empty keys and null values are ignored; a repeated key replaces the earlier value.
    if (TextUtils.isEmpty(key)) {
      return;
    }
    if (value == null) {
      return;
    }
    queryParameters.put(key, value);
  }

  public void appendQueryParameters(Map<String, String> parameters) {
    // Unlike appendQueryParameter, the entries are copied without filtering.
    if (parameters == null) {
      return;
    }
    queryParameters.putAll(parameters);
  }

  /**
   * リクエストのボディを返す(オーバライドして使う)
   *
   * @return リクエストのデータ
   */
  protected byte[] getRequestBody() {
    // Called only for POST; by default it returns whatever was put in requestData.
    return requestData;
  }

  /**
   * リクエストのAdditionalRequestPropertyを返す(オーバライドして使う)
   *
   * @return リクエストのデータ
   */
  protected Map<String, String> getRequestHeaders() {
    // Any User-Agent or Cookie entry already in the map is replaced when these setters add one.
    setRequestUserAgent(mContext, additionalHeaders);

    setRequestCookie(additionalHeaders);

    if ("HEAD".equals(method)) {
      // For HEAD the Accept-Encoding value is set to an empty string.
      additionalHeaders.put("Accept-Encoding", "");
    }

    return additionalHeaders;
  }

  /**
   * HTTP ユーザーエージェントを設定
   *
   * @param context
   * @param additionalHeaders
   */
  public static void setRequestUserAgent(Context context, Map<String, String> additionalHeaders) {
    // カスタムユーザーエージェントが無効なら何もしない
    if (!RemoteEnv.isCustomUserAgentEnabled()) {
      return;
    }

    // No base agent is passed, so the result starts with the product token.
    String userAgent = makeUserAgent(context, null, RemoteEnv.isCustomUserAgentAppInfoEnabled());

    additionalHeaders.put("User-Agent", userAgent);
  }

  /**
   * クッキーをリクエストに設定する
   *
   * @param headers
   * @param url
   */
  public static void setRequestCookie(Map<String, String> headers, String url) {
    // URLが空ならクッキーは不明
    if (TextUtils.isEmpty(url)) {
      return;
    }

    // クッキーを取得
    String cookie = CookieManager.getInstance().getCookie(url);
    // クッキーなし
    if (cookie == null) {
      return;
    }

    headers.put("Cookie", cookie);
    Log.d(TAG, "Cookie:" + cookie);
  }

  /**
   * Depends on url, so it must run after send has finalized it.
   */
  protected void setRequestCookie(Map<String, String> headers) {
    // クッキーを使用しなければ何もしない
    if (!useCookie) {
      return;
    }

    setRequestCookie(headers, url);
  }

  /**
   * レスポンスに応じたクッキーセット
   */
  protected void saveResponseCookie() {
    // クッキーを使用しなければ何もしない
    if (!useCookie) {
      return;
    }

    // HTTP:200以外ならクッキー保存しない
    if (statusCode != HttpURLConnection.HTTP_OK) {
      return;
    }

    // ヘッダクッキーなし
    if (responseHeaders == null) {
      return;
    }

    CookieManager mgr = CookieManager.getInstance();

    List<String> cookies = responseHeaders.get("Set-Cookie");
    if (cookies == null) {
      return;
    }

    for (String cookie : cookies) {
      mgr.setCookie(url, cookie);
      Log.d(TAG, "setCookie:" + cookie);
    }
  }

  /**
   * Builds "[old ]UlizaPlayer_Android/2.16.0 (OS; model; Build/display; Radio/radio)". For
   * example, on a phone with release 10, model "X", display "D" and no radio version, it gives
   * "UlizaPlayer_Android/2.16.0 (Android/10; X; Build/D; Radio/Unknown)". When enabled, "
   * Name/version" is appended.
   */
  public static String makeUserAgent(Context context, String oldUserAgent, boolean isAppInfoEnabled) {
    // A non-null base agent gets a trailing space so the product token is separated from it.
    if (oldUserAgent == null) {
      oldUserAgent = "";
    } else {
      oldUserAgent = oldUserAgent + " ";
    }
    String osInfo;
    if (Util.isAndroidTv(context)) {
      osInfo = "AndroidTV/" + Build.VERSION.RELEASE;
    } else {
      osInfo = "Android/" + Build.VERSION.RELEASE;
    }
    StackTraceElement el = Thread.currentThread().getStackTrace()[3];
    String model = Build.MODEL;
    String build = "Build/" + Build.DISPLAY;
    String radio = Build.getRadioVersion();
    // A null or blank radio version becomes "Unknown".
    if (radio != null) radio = radio.trim();
    if (TextUtils.isEmpty(radio)) radio = "Unknown";
    radio = "Radio/" + radio;

    String productInfo = "UlizaPlayer_Android/2.16.0";

    String userAgent = oldUserAgent + productInfo + " (" + osInfo + "; " + model + "; " + build + "; " + radio + ")";

    if (!isAppInfoEnabled) {
      return userAgent;
    }

    /**
     * アプリの情報 のHTTPヘッダーのUser-Agentにアプリ名+アプリバージョンを付ける
     */
    if (context == null) {
      return userAgent;
    }
    String productName = ResourceUtils.getString(context, "ulizaplayer.app.PRODUCT_NAME");
    String productVerson = Util.getAppVersionName(context);
    // The suffix is added only when both the product name and the version name are non-empty.
    if (!(TextUtils.isEmpty(productName) || TextUtils.isEmpty(productVerson))) {
      userAgent += " " + productName + '/' + productVerson;
    }

    return userAgent;
  }

  /**
   * 新しいセッションの直前に呼び出して共有情報を初期化する
   */
  void initResponse() {
    e = null;
    responseContentType = null;
    mResponseStr = null;
    responseContentLength = -1;
    countOfBytesReceived = -1;
    statusCode = 0;
    responseHeaders = null;
  }

  /**
   * ResponseBODY を byte型の配列(ダウンロード済)で返します
   *
   * @return byte[] 受信した一時の配列
   */
  public byte[] getResponseData() {
    return responseData;
  }

  /**
   * ResponseBODY を文字列として返します＆LOGがあれば出力
   *
   * @return 現在のHttpSessionのレスポンスBODYを文字列として
   */
  public String getStringFromResponse() {
    if (responseData == null) {
      return null;
    }
    // すでに保持
    if (mResponseStr != null) {
      return mResponseStr;
    }

    BufferedReader reader = null;
    StringBuilder buffer = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(responseData), parseCharset(responseContentType)));
      char buf[] = new char[1024];
      int len;
      while ((len = reader.read(buf)) != -1) {
        if (len > 0) {
          buffer.append(buf, 0, len);
        }
      }

      // This block only logs the text after the first ';' of the content type.
      if (responseContentType != null) {
        int idx = responseContentType.indexOf(";");
        String charSet = (idx == -1) ? "" : responseContentType.substring(idx + 1);
        Log.d(TAG, "getStringFromResponse() charSet=" + charSet.trim());
      }

    } catch (IOException e) {
      Log.e(TAG, "getStringFromResponse()", e);
      return null;
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (Exception ex) {
        // do nothing
      }
    }

    mResponseStr = buffer.toString();
    return mResponseStr;
  }

  /**
   * ResponseBODY をjsonObjectとして返します＆LOGがあれば出力
   *
   * @return 現在のHttpSessionのレスポンスBODYをjsonObjectとして
   */
  public JSONObject getJsonFromResponse() {
    return Util.newJSONObject(getStringFromResponse());
  }

  /**
   * ResponseBODY を Bitmap として返します
   *
   * @return 現在のHttpSessionのレスポンスBODYをBitmapとして
   */
  public Bitmap getBitmapFromResponse() {
    if (responseData == null) {
      return null;
    }
    Bitmap responseBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(responseData));
    if (responseBitmap != null) {
      Log.i(TAG, "responseBitmap=" + responseBitmap.getWidth() + "x" + responseBitmap.getHeight());
    }

    return responseBitmap;
  }

  /**
   * ベリファイの処理
   */
  protected void analyzeResponse(Context current) { // 必要に応じて実装
  }

  /**
   * 派生クラスの実体を自分のクラスとして返す
   *
   * @return 派生クラスの実体
   */
  @SuppressWarnings("unchecked")
  protected <T extends HttpTraffic> T getMe() {
    return (T) this;
  }

  /**
   * Takes the first "charset=" parameter, case-insensitively and with quotes stripped, e.g.
   * "text/html; Charset=\"UTF-8\"" gives UTF-8. An unknown name is skipped and the search
   * continues; if none fits, the platform default is used.
   */
  private static Charset parseCharset(String contentType) {
    if (contentType != null) {
      for (String param : contentType.split(";")) {
        String p = param.trim();
        if (p.regionMatches(true, 0, "charset=", 0, 8)) {
          String name = p.substring(8).trim().replace("\"", "");
          try {
            return Charset.forName(name);
          } catch (IllegalArgumentException ex) {
            // 不明な文字セットは既定値を使う
          }
        }
      }
    }
    return Charset.defaultCharset();
  }

  private void dump() {
  }
}
