/*
 * An IOException that can carry an HTTP status code; only the int constructor sets statusCode, so
 * with the other constructors it stays 0.
 */
package jp.co.welnono.ulizaplayer.net;

import java.io.IOException;

/**
 * HTTP関連の例外
 */
public class HttpException extends IOException {
  /** java.io.Serializable id */
  private static final long serialVersionUID = 2L;

  /** HTTPステータスコード */
  public int statusCode;

  public HttpException() {
    super();
  }

  public HttpException(String detailMessage) {
    super(detailMessage);
  }

  public HttpException(String detailMessage, Throwable cause) {
    super(detailMessage, cause);
  }

  public HttpException(Throwable cause) {
    super(cause);
  }

  /**
   * Builds the message from the code and records it, e.g. 404 gives "HTTP StatusCode=404" with
   * statusCode 404.
   */
  public HttpException(int statusCode) {
    this("HTTP StatusCode=" + statusCode);
    this.statusCode = statusCode;
  }
}
