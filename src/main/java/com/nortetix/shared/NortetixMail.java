/*
 * Builds MIME email messages and hands them to a replaceable Sender for delivery. The
 * createMessage overloads check from, to and subject, stamp the sent date, and then lay out the
 * body in one of three ways: a single text part, a multipart with file attachments, or plain-text
 * and HTML alternatives. Overloads that take Properties bind the message to a fresh session built
 * from those properties; the others use the JVM default session. sendMessage logs the envelope and
 * delegates to the static sender, which by default sends through SMTP or, in dev mode, prints the
 * message instead. quicksend creates and sends in one call.
 */
package com.nortetix.shared;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class NortetixMail {

    private static final Logger log = Logger.getLogger(NortetixMail.class.getName());

    /**
     * Delivery strategy that sendMessage calls for every outgoing message; props is whatever
     * Properties the caller of sendMessage passed.
     */
    public interface Sender {
        void sendMessage(MimeMessage msg, Properties props) throws MessagingException;
    }

    /**
     * Shared by every caller in the JVM; it starts as the SMTP sender and is replaced only through
     * setSender.
     */
    @NotNull
    private static Sender sender;
    static {
        sender = new SMTPTransportSender();
    }

    /**
     * Because the field is static, the new sender takes effect for every later sendMessage call in
     * the JVM.
     */
    public static void setSender(@NotNull Sender sender) {
        NortetixMail.sender = sender;
    }

    /**
     * Passes null attachments, which the array overload of createMessage turns into an empty map,
     * so the message is still built as a multipart holding only the text part.
     */
    public static void quicksend(String from, String to, String subject, String body) throws MessagingException
    {
        quicksend(from, to, subject, body, null);
    }

    /**
     * Builds the message on the JVM default session and sends it with System properties as the
     * sender's props.
     */
    public static void quicksend(String from, String to, String subject, String body, DataSource attachments[]) throws MessagingException
    {
        Session session = Session.getDefaultInstance(System.getProperties());
        MimeMessage msg = createMessage(from, to, subject, body, attachments);
        sendMessage(msg);
    }

    /**
     * The given properties serve both as the message's own session settings and as the props
     * handed to the sender.
     */
    public static void quicksend(String from, String to, String subject, String body, DataSource attachments[], Properties properties) throws MessagingException {
        MimeMessage msg = createMessage(from, to, subject, body, attachments,properties);
        sendMessage(msg,properties);
    }

    public static void sendMessage(MimeMessage msg) throws MessagingException {
        sendMessage(msg,System.getProperties());
    }

    /**
     * The log line reads the first From address, so the message must have one; every message built
     * by this class does.
     */
    public static void sendMessage(MimeMessage msg, Properties p) throws MessagingException
    {
        log.log(Level.INFO, "Sending email from '" + msg.getFrom()[0] + "' to '" + Arrays.asList(msg.getAllRecipients())+ "', subject '" + msg.getSubject() + "'" );
        sender.sendMessage(msg, p);
    }


    /**
     * Depth-first walk used only in dev mode. Nested multiparts are descended into in part order,
     * and each leaf part is printed to standard output together with its content's toString.
     */
    private static void dumpContentsRecursively(MimeMultipart multipart) throws MessagingException, IOException {
        int i = 0;
            while (i < multipart.getCount()) {
                BodyPart eachPart = multipart.getBodyPart(i);
                Object o = eachPart.getContent();
                if (o instanceof MimeMultipart) {
                    dumpContentsRecursively((MimeMultipart)o);
                } else {
                    System.out.println("MESSAGE PART " + eachPart);
                    System.out.println(o.toString());
                }
                i++;
            }
    }

    /**
     * Binds the message to a new Session built from the given properties. Those properties, not
     * System properties, then govern this message, and SMTPTransportSender later reads them back
     * from the session.
     */
    private static MimeMessage createEmptyMimeMessage(String from, String to, String subject, Properties properties) throws MessagingException {
        if (from == null)    throw new IllegalArgumentException("from must not be null.");
        if (to == null)      throw new IllegalArgumentException("to must not be null.");
        if (subject == null) throw new IllegalArgumentException("subject must not be null.");

        MimeMessage msg = new MimeMessage(Session.getInstance(properties));

        //dates
        msg.setSentDate(new Date());
        msg.setFrom(new InternetAddress(from));
        // InternetAddress.parse splits the comma-separated list into one TO recipient per address;
        // a malformed address raises an AddressException, which is a MessagingException.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject);
        return msg;
    }

    /**
     * Same checks and headers, but on Session.getDefaultInstance, which returns the one JVM-wide
     * default session created on first use. System properties changed after that first call do not
     * reach messages built here.
     */
    private static MimeMessage createEmptyMimeMessage(String from, String to, String subject) throws MessagingException {
        if (from == null)    throw new IllegalArgumentException("from must not be null.");
        if (to == null)      throw new IllegalArgumentException("to must not be null.");
        if (subject == null) throw new IllegalArgumentException("subject must not be null.");

        MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
        //dates
        msg.setSentDate(new Date());
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject);
        return msg;
    }

    /**
     * Creates the email with an optional attachment.
     * @param from the "from" email address
     * @param to a comma separated list of email addresses
     * @param subject the subject
     * @param body the body
     * @param attachments an array of data sources (which may be null)
     *
     * @return the MimeMessage
     * @throws javax.mail.MessagingException
     */
    public static MimeMessage createMessage(String from, String to, String subject, String body, DataSource attachments[]) throws MessagingException {
        // Null entries are dropped and entries are keyed by DataSource name, so if two sources are
        // both named report.pdf, only the later one is attached.
        Map<String, DataSource> map = new HashMap<>();
        if (attachments != null) {
            for (DataSource data : attachments) {
                if (data != null) {
                    map.put(data.getName(), data);
                }
            }
        }
        // The map is non-null here even for a null or empty array, so the map overload always
        // builds a multipart message.
        return createMessage(from, to, subject, body, map);
    }

    /**
     * Creates the email with an optional attachment.
     * @param from the "from" email address
     * @param to a comma separated list of email addresses
     * @param subject the subject
     * @param body the body
     * @param attachments A Map of name => Datasource.  Just use DataSource.getName() for convenience.
     *
     * @return the MimeMessage
     * @throws javax.mail.MessagingException
     */
    public static MimeMessage createMessage(String from, String to, String subject, String body, Map<String, DataSource> attachments) throws MessagingException {
        // body is checked here because createEmptyMimeMessage checks only from, to and subject.
        if (body == null)    throw new IllegalArgumentException("body must not be null.");
        MimeMessage msg = createEmptyMimeMessage(from, to, subject);
        // HTML is detected only by these exact prefixes. A body starting with <html> or <!DOCTYPE
        // html> counts as HTML, while one starting with whitespace or <Html stays plain text, as
        // does an empty body.
        boolean isHtml = body.length() > 0 && (body.startsWith("<HTML") || body.startsWith("<html") || body.startsWith("<!DOCTYPE ") || body.startsWith("<!doctype "));

        // Any non-null map, including an empty one, takes the multipart path; only a null map
        // yields a single-part UTF-8 text message.
        if (attachments != null) {
            Multipart content = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            // setText marks the part as text/plain; the header call below overrides that with
            // text/html when the body was detected as HTML.
            textPart.setText(body);
            if (isHtml) textPart.setHeader("content-type", "text/html");
            content.addBodyPart(textPart);

            // Attachment parts follow the text part in the HashMap's iteration order, not the
            // order the caller supplied, and the map key rather than DataSource.getName becomes
            // the attachment's file name.
            for (String fileName : attachments.keySet()) {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                attachmentPart.setDataHandler(new DataHandler(attachments.get(fileName)));
                attachmentPart.setFileName(fileName);
                content.addBodyPart(attachmentPart);
            }
            msg.setContent(content);
        } else {
            // In the single-part branch the body is encoded as UTF-8, and the content type is
            // replaced with text/html when needed.
            msg.setText(body, "UTF-8");
            if (isHtml) msg.setHeader("content-type", "text/html");
        }
        return msg;
    }

    /**
     * Either html or plainText may be null, but not both; the count decides the multipart subtype
     * below.
     */
    public static MimeMessage createMessage(String from, String to, String subject, String html, String plainText) throws MessagingException {
        int bodyCount = 0;
        if (html != null) {
            bodyCount++;
        }
        if (plainText != null) {
            bodyCount++;
        }

        if (bodyCount == 0) {
            throw new IllegalArgumentException("No html or plaintext specified");
        }

        MimeMessage mimeMessage = createEmptyMimeMessage(from, to, subject);
        // With one body the multipart is mixed; with both it is alternative. Plain text is added
        // before HTML, so readers that prefer the last alternative show the HTML.
        MimeMultipart multipart = new MimeMultipart(bodyCount == 1 ? "mixed" : "alternative");
        // Setting the content before the parts exist works because the same multipart object is
        // filled in below.
        mimeMessage.setContent(multipart);

        //PLAINTEXT
        if (plainText != null) {
            MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setText(plainText, "UTF-8");
            multipart.addBodyPart(plainTextPart);
        }
        //HTML
        if (html != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=UTF-8");
            multipart.addBodyPart(htmlPart);
        }
        return mimeMessage;
    }

    /**
     * Creates the email with an optional attachment.
     * @param from the "from" email address
     * @param to a comma separated list of email addresses
     * @param subject the subject
     * @param body the body
     * @param attachments an array of data sources (which may be null)
     *
     * @param properties the session properties
     * @return the MimeMessage
     * @throws javax.mail.MessagingException
     */
    public static MimeMessage createMessage(String from, String to, String subject, String body, DataSource attachments[], Properties properties) throws MessagingException {
        Map<String, DataSource> map = new HashMap<>();
        if (attachments != null) {
            for (DataSource data : attachments) {
                if (data != null) {
                    map.put(data.getName(), data);
                }
            }
        }
        return createMessage(from, to, subject, body, map, properties);
    }

    /**
     * Creates the email with an optional attachment.
     * @param from the "from" email address
     * @param to a comma separated list of email addresses
     * @param subject the subject
     * @param body the body
     * @param attachments A Map of name => Datasource.  Just use DataSource.getName() for convenience.
     *
     * @param properties the session properties
     * @return the MimeMessage
     * @throws javax.mail.MessagingException
     */
    public static MimeMessage createMessage(String from, String to, String subject, String body, Map<String, DataSource> attachments, Properties properties) throws MessagingException {
        if (body == null)    throw new IllegalArgumentException("body must not be null.");
        MimeMessage msg = createEmptyMimeMessage(from, to, subject,properties);
        boolean isHtml = body.length() > 0 && (body.startsWith("<HTML") || body.startsWith("<html") || body.startsWith("<!DOCTYPE ") || body.startsWith("<!doctype "));

        if (attachments != null) {
            Multipart content = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(body);
            if (isHtml) textPart.setHeader("content-type", "text/html");
            content.addBodyPart(textPart);

            for (String fileName : attachments.keySet()) {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                attachmentPart.setDataHandler(new DataHandler(attachments.get(fileName)));
                attachmentPart.setFileName(fileName);
                content.addBodyPart(attachmentPart);
            }
            msg.setContent(content);
        } else {
            msg.setText(body, "UTF-8");
            if (isHtml) msg.setHeader("content-type", "text/html");
        }
        return msg;
    }

    /**
     * Mirrors the html/plainText overload, with the message bound to a session built from
     * properties.
     */
    public static MimeMessage createMessage(String from, String to, String subject, String html, String plainText, Properties properties) throws MessagingException {
        int bodyCount = 0;
        if (html != null) {
            bodyCount++;
        }
        if (plainText != null) {
            bodyCount++;
        }

        if (bodyCount == 0) {
            throw new IllegalArgumentException("No html or plaintext specified");
        }

        MimeMessage mimeMessage = createEmptyMimeMessage(from, to, subject,properties);
        MimeMultipart multipart = new MimeMultipart(bodyCount == 1 ? "mixed" : "alternative");
        mimeMessage.setContent(multipart);

        //PLAINTEXT
        if (plainText != null) {
            MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setText(plainText, "UTF-8");
            multipart.addBodyPart(plainTextPart);
        }
        //HTML
        if (html != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=UTF-8");
            multipart.addBodyPart(htmlPart);
        }
        return mimeMessage;
    }

    /**
     * Default sender: delivers through javax.mail Transport, authenticating when a password is
     * configured, unless dev mode holds delivery back.
     */
    private static class SMTPTransportSender implements Sender {

        @Override
        public void sendMessage(final MimeMessage msg, Properties props) throws MessagingException
        {

            // Settings come from the message's own session, not from props, so they depend on
            // which createMessage overload built the message.
            Properties properties = msg.getSession().getProperties();

            // mail.smtp.password takes precedence, and mail.smtps.password is used only when it is
            // absent; a null result means sending without authentication.
            String password = properties.getProperty("mail.smtp.password", properties.getProperty("mail.smtps.password"));
            // Both flags are JVM system properties read through Boolean.getBoolean. Delivery is
            // suppressed only when com.nortetix.devmode is true and mail.smtp.sendindevmode is
            // not.
            boolean devmode = Boolean.getBoolean("com.nortetix.devmode") && !Boolean.getBoolean("mail.smtp.sendindevmode");
            if (!devmode) {

                if (password != null) { //authenticate with the configured SMTP user
                    String user = properties.getProperty("mail.smtp.user");

                    String host = properties.getProperty("mail.smtp.host");
                    // Host, user and port feed only the log line; a missing port becomes -1 and is
                    // logged as the default port. A non-numeric port throws NumberFormatException
                    // before anything is sent.
                    int port = Integer.parseInt(properties.getProperty("mail.smtp.port","-1"));
                    // Logs every session property except keys containing password, so the
                    // credential stays out of the log.
                    for (String key : properties.stringPropertyNames()) {
                        if (key.contains("password")) continue;
                        log.info(key + " = " + properties.getProperty(key));
                    }
                    log.log(Level.INFO, "Authenticating to SMTP server " + host + " as " + user + ":xxxxx on " +
                            (port == -1 ? "default port" : "port " + port));
                    // Connects as user with the resolved password through Transport.send's
                    // explicit-credentials form.
                    Transport.send(msg, user, password);
                } else {
                    // With no password configured, sends using only what the session properties
                    // specify.
                    Transport.send(msg);
                }
            } else {
                //dev mode!!!!
                try {
                    // Dev mode logs the envelope and prints the body to standard output instead of
                    // delivering it.
                    log.log(Level.WARNING, "DEVMODE: Message is not being delivered!  From: " + msg.getFrom()[0] + ", To: " + Arrays.asList(msg.getAllRecipients()) + ", Subject: " + msg.getSubject());
                    if (msg.getContent() instanceof MimeMultipart) {
                        MimeMultipart multipart = (MimeMultipart) msg.getContent();
                        dumpContentsRecursively(multipart);
                    } else {
                        System.out.println(msg.getContent());
                    }
                } catch (IOException e) {
                    // getContent can throw IOException, which the Sender interface does not
                    // declare, so it is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
