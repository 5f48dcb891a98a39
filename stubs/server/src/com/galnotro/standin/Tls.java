/*
 * Part of the stand-in for the app's backend servers: makes the stand-in's certificate with the
 * JDK's keytool when the build has not made it yet, with the same commands the build runs:
 *
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
 *     -dname "CN=api.sample-org.example" \
 *     -ext "SAN=dns:api.sample-org.example,dns:portal.sample-org.example,dns:content.sample-content.example,dns:classifier.sample-content.example,dns:*.sample-org.example,dns:*.sample-content.example" \
 *     -storetype PKCS12 -keystore target/standin/server.p12 -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias standin -keystore target/standin/server.p12 -storepass changeit \
 *     -file target/standin/server.crt
 *   keytool -importcert -noprompt -alias standin -file target/standin/server.crt \
 *     -storetype PKCS12 -keystore target/standin/truststore.p12 -storepass changeit
 *
 * The app's JVM trusts it with -Djavax.net.ssl.trustStore=target/standin/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit; when those are unset, StandInServer.start() sets
 * them to the trust store beside the key store.
 */
package com.galnotro.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Tls {
    static final String HOSTS = "api.sample-org.example,portal.sample-org.example,content.sample-content.example,"
            + "classifier.sample-content.example,*.sample-org.example,*.sample-content.example";

    private Tls() {
    }

    static void makeKeyStores(File keyStore, char[] pass) throws Exception {
        File dir = keyStore.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        String password = new String(pass);
        String hosts = HOSTS + (System.getProperty("standin.hosts") == null ? "" : "," + System.getProperty("standin.hosts"));
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts.split(",")) {
            if (!host.trim().isEmpty()) san.append(san.length() > 4 ? "," : "").append("dns:").append(host.trim());
        }
        File cert = new File(dir, "server.crt");
        File trustStore = new File(dir, "truststore.p12");
        cert.delete();
        trustStore.delete();
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.sample-org.example", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", password, "-keypass", password);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", password,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", password);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }
}
