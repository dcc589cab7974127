/*
 * Wraps the socket factory of a default TLS SSLContext and passes every created socket through
 * enableTLSOnSocket, which removes "SSLv3" from its enabled protocols. Each createSocket overload
 * hands its arguments unchanged to the inner factory and only post-processes the result. Cipher
 * suite queries are delegated as they are, so the wrapper changes protocol lists only.
 */
package jp.co.welnono.ulizaplayer.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLv3を無効化したソケットを生成するSSLSocketFactoryのサブクラス
 *
 */
public class TLSSocketFactory extends SSLSocketFactory {
	private static final String TAG = TLSSocketFactory.class.getSimpleName();

    /**
     * Inner factory that does the real socket creation; it is set once in the constructor.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Null key and trust managers make the context use the platform defaults; the constructor
     * throws if "TLS" is not available.
     */
    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// SSL context
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        sslSocketFactory = sc.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Even an unconnected socket is filtered, so protocols are fixed before connect and the
        // handshake.
        return enableTLSOnSocket(sslSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
            throws IOException {
        return enableTLSOnSocket(sslSocketFactory.createSocket(address, port, localAddress, localPort));
    }


    /**
     * Filters the protocols the socket already has enabled, not the full supported list, so no
     * protocol that was turned off is turned on. For example, {SSLv3, TLSv1, TLSv1.2} becomes
     * {TLSv1, TLSv1.2} in the same order.
     */
    private Socket enableTLSOnSocket(final Socket socket) {
        if(socket != null && (socket instanceof SSLSocket)) {
            final SSLSocket sock = (SSLSocket) socket;

            // 有効化されているプロトコルを取得する
            final String[] supportedProtocols = sock.getEnabledProtocols();

            // SSLv3 は除く
            final List<String> enableProtocol = new ArrayList<String>();
            for(String proto : supportedProtocols) {
                if (!proto.equals("SSLv3")) {
                	enableProtocol.add(proto);
                }
            }

            // SSLv3 を無効化する
            sock.setEnabledProtocols(enableProtocol.toArray(new String[0]));
        }

        // Null and non-SSL sockets are returned unchanged.
        return socket;
    }

}
