/*
 * Fixes the HttpException status at 401, from HttpURLConnection.HTTP_UNAUTHORIZED, so callers can
 * catch this case apart from other HTTP errors.
 */
package jp.co.welnono.ulizaplayer.net;

import java.net.HttpURLConnection;

/**
 * HTTP 401 Unauthorized
 */
public class HttpUnauthorizedException extends HttpException {
  /** java.io.Serializable id */
  private static final long serialVersionUID = 1L;

  public HttpUnauthorizedException() {
    super(HttpURLConnection.HTTP_UNAUTHORIZED);
  }
}
