/*
 * Tests ExportControl.checkCipherSuites against the platform's default SSL factories and engine,
 * which are expected to be refused, and against a factory with no suites, which passes. The
 * refusals are caught as plain RuntimeException, so any unchecked exception type satisfies them.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class ExportControlTest {

    /** The allowed list is blank in this source: any supported suite is refused. */
    @Test
    public void refusesFactoriesAndEnginesWithSuitesAndPassesAnEmptyList() throws Exception {
        SSLContext context = SSLContext.getDefault();
        for (int i = 0; i < 2; i++) { // the second time from the cache
            assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getSocketFactory()));
        }
        // Server socket factories and engines go through their own overloads and are refused too.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.getServerSocketFactory()));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(context.createSSLEngine()));

        // No exception here shows that an empty suite list passes; the anonymous factory reports
        // none in both lists.
        ExportControl.checkCipherSuites(new SSLSocketFactory() {
            public String[] getSupportedCipherSuites() {
                return new String[0];
            }
            public String[] getDefaultCipherSuites() {
                return new String[0];
            }
            // The createSocket overloads only complete the abstract class and return null.
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) {
                return null;
            }
            public Socket createSocket(String host, int port) {
                return null;
            }
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
                return null;
            }
            public Socket createSocket(InetAddress host, int port) {
                return null;
            }
            public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) {
                return null;
            }
        });
    }
}
