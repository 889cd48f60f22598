package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stands in for the SMTP server the app mails through: GreenMail's SMTPS on 127.0.0.1, with the
 * app's sender accounts. GreenMail runs in a class loader of its own, with a JavaMail of its own:
 * it reads every mail through JavaMail's process-wide default session, which the app's mail code
 * takes with its own Authenticator, and on a phone the two never share a process.
 */
final class MailServer {

    final String host = "127.0.0.1";
    final int port;
    private final ClassLoader loader;
    private final Object greenMail;

    MailServer(int port) throws ReflectiveOperationException, IOException {
        this.port = port;
        String[] parts = {"com/icegreen/greenmail/util/GreenMail.class", "javax/mail/Session.class",
                "javax/activation/DataHandler.class", "org/slf4j/LoggerFactory.class"};
        URL[] jars = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String url = ClassLoader.getSystemResource(parts[i]).toString();
            jars[i] = new URL(url.substring("jar:".length(), url.indexOf("!/")));
        }
        loader = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader());
        Class<?> setupClass = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        Object setup = setupClass.getConstructor(int.class, String.class, String.class).newInstance(port, host, "smtps");
        greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setupClass).newInstance(setup);
        call("start");
    }

    /** An account the app signs in with to send mail. */
    void addUser(String login, String password) throws ReflectiveOperationException {
        greenMail.getClass().getMethod("setUser", String.class, String.class, String.class)
                .invoke(greenMail, login, login, password);
    }

    /** GreenMail's key store, which holds the certificate its SMTPS server shows. */
    KeyStore keyStore() throws ReflectiveOperationException {
        Class<?> factory = loader.loadClass("com.icegreen.greenmail.util.DummySSLServerSocketFactory");
        Object instance = factory.getMethod("getDefault").invoke(null);
        return (KeyStore) factory.getMethod("getKeyStore").invoke(instance);
    }

    /** Every mail received so far, oldest first, read back with this process's JavaMail. */
    MimeMessage[] received() {
        try {
            Object[] messages = (Object[]) call("getReceivedMessages");
            MimeMessage[] copies = new MimeMessage[messages.length];
            for (int i = 0; i < messages.length; i++) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                messages[i].getClass().getMethod("writeTo", OutputStream.class).invoke(messages[i], raw);
                copies[i] = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
            }
            return copies;
        } catch (ReflectiveOperationException | MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to timeoutMillis until count mails in all have arrived; false if they did not. */
    boolean waitFor(int count, long timeoutMillis) {
        try {
            return (Boolean) greenMail.getClass().getMethod("waitForIncomingEmail", long.class, int.class)
                    .invoke(greenMail, timeoutMillis, count);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a plain text mail through the SMTPS server, as any mail client would. */
    void send(String to, String from, String subject, String body) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.socketFactory.port", String.valueOf(port));
        properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            message.setText(body, "utf-8");
            Transport.send(message);
        } catch (MessagingException e) {
            throw new IllegalStateException("The mail to " + to + " was not sent", e);
        }
    }

    void stop() {
        try {
            call("stop");
            ((URLClassLoader) loader).close();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object call(String method) throws ReflectiveOperationException {
        return greenMail.getClass().getMethod(method).invoke(greenMail);
    }
}
