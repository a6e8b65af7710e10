// Main of the stand-in servers, run by the tests in a JVM of its own: the business API
// (stubs.business.BusinessServer, standing in for SERVER_PRODUCTION) on 127.0.0.1:8443 and the
// Valvador scheduling service (stubs.valvador.ValvadorServer) on 127.0.0.1:443, both over HTTPS
// with the keystore made by keytool (system property stubs.keystore). Runs until killed.
package stubs;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.business.BusinessServer;
import stubs.valvador.ValvadorServer;

public final class Servers {

    private Servers() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stub-certs/server.jks")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ValvadorServer.start(ssl, 443);
        BusinessServer.start(ssl, 8443);
        System.out.println("stubs ready");
    }
}
