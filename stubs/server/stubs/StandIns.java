package stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Starts, on this machine, what stands in for the services the app reaches: the company's API with
 * the SMS gateway and the SSO and LinkedIn sign-in (ApiServer), an SMTPS server (MailServer,
 * GreenMail) and the phone's key store (AndroidKeyStoreProvider); then points the app's settings
 * at them. Tests call start() in @BeforeClass, read what the app sent through sms(), requests(),
 * mail() and data(), and let one call fail with failNext().
 */
public final class StandIns {

    private static ApiServer api;
    private static MailServer mailServer;

    private StandIns() {
    }

    /**
     * Starts the stand-ins once (later calls do nothing) and sets the settings the app reads:
     * sakonmm.api, sakonmm.sso, sakonmm.smtp.host, sakonmm.smtp.port and sakonmm.smtp.password,
     * sakonmm.sms.user and sakonmm.sms.password. The data comes from
     * stubs/data.json, or from the file the setting sakonmm.data names.
     */
    public static synchronized void start() {
        if (api != null) {
            return;
        }
        try {
            if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
                Security.addProvider(new AndroidKeyStoreProvider());
            }
            mailServer = new MailServer(freePort());
            trustMailServer(mailServer.keyStore());
            api = new ApiServer(Paths.get(System.getProperty("sakonmm.data", "stubs/data.json")), mailServer::send);
            for (JsonObject account : api.all("mailAccounts")) {
                mailServer.addUser(ApiServer.str(account, "user"), ApiServer.str(account, "password"));
                // The app's sender accounts share one password, which it reads from this setting.
                System.setProperty("sakonmm.smtp.password", ApiServer.str(account, "password"));
            }
            JsonObject sms = api.data.getAsJsonObject("smsAccount");
            System.setProperty("sakonmm.sms.user", ApiServer.str(sms, "user"));
            System.setProperty("sakonmm.sms.password", ApiServer.str(sms, "password"));
            System.setProperty("sakonmm.api", api.base);
            System.setProperty("sakonmm.sso", api.base + "sso/signon");
            System.setProperty("sakonmm.smtp.host", mailServer.host);
            System.setProperty("sakonmm.smtp.port", String.valueOf(mailServer.port));
        } catch (IOException | GeneralSecurityException | ReflectiveOperationException e) {
            throw new IllegalStateException("The stand-ins did not start", e);
        }
    }

    /** Stops the API stand-in and the mail server. */
    public static synchronized void stop() {
        if (api != null) {
            api.stop();
            mailServer.stop();
            api = null;
        }
    }

    /** Every SMS the gateway accepted, oldest first. */
    public static List<ApiServer.Sms> sms() {
        return Collections.unmodifiableList(api.messages);
    }

    /** Every call the API stand-in received, as "METHOD path", oldest first. */
    public static List<String> requests() {
        return Collections.unmodifiableList(api.requests);
    }

    /**
     * Answers the next call of "METHOD path" with this status and no body, as a failing gateway
     * does (the calls after it are answered as usual).
     */
    public static void failNext(String call, int status) {
        api.failures.put(call, status);
    }

    /** Every mail the SMTP stand-in received, oldest first. */
    public static MimeMessage[] mail() {
        return mailServer.received();
    }

    /** Waits up to timeoutMillis until count mails in all have arrived; false if they did not. */
    public static boolean waitForMail(int count, long timeoutMillis) {
        return mailServer.waitFor(count, timeoutMillis);
    }

    /**
     * The API stand-in's data as it is now (users, tickets, files, ticketFiles, surveys, ...). Lock
     * it while reading it during a run: the server changes it under that lock.
     */
    public static JsonObject data() {
        return api.data;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Makes the default SSL context trust GreenMail's own certificate beside the usual ones, so
     * the app's mail code reaches the SMTPS stand-in through the plain SSLSocketFactory.
     */
    private static void trustMailServer(KeyStore mailKeys) throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        for (String alias : Collections.list(mailKeys.aliases())) {
            if (mailKeys.getCertificate(alias) != null) {
                trusted.setCertificateEntry(alias, mailKeys.getCertificate(alias));
            }
        }
        final X509TrustManager mailTrust = trustManager(trusted);
        final X509TrustManager usualTrust = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                usualTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    usualTrust.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    mailTrust.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] usual = usualTrust.getAcceptedIssuers(), mail = mailTrust.getAcceptedIssuers();
                X509Certificate[] all = Arrays.copyOf(usual, usual.length + mail.length);
                System.arraycopy(mail, 0, all, usual.length, mail.length);
                return all;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{both}, null);
        SSLContext.setDefault(context);
    }

    private static X509TrustManager trustManager(KeyStore keys) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keys);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }
}
