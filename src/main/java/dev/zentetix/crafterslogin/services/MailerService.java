/*
 * Sends HTML emails over SMTP using a mail Session built from the recovery.email config section.
 * loadConfig builds the session and then starts a background connection test whose outcome is kept
 * in smtpReachable. sendEmailAsync checks the enabled flag, the session and that outcome before
 * queuing the actual send on an async task. Because smtpReachable starts true, sends made before
 * the test finishes are still attempted. Send failures are only logged, so callers never learn
 * whether a message went out.
 */
package dev.zentetix.crafterslogin.services;

import dev.zentetix.crafterslogin.CraftersLogin;
import dev.zentetix.crafterslogin.libs.mail.AuthenticationFailedException;
import dev.zentetix.crafterslogin.libs.mail.Authenticator;
import dev.zentetix.crafterslogin.libs.mail.Message;
import dev.zentetix.crafterslogin.libs.mail.MessagingException;
import dev.zentetix.crafterslogin.libs.mail.PasswordAuthentication;
import dev.zentetix.crafterslogin.libs.mail.Session;
import dev.zentetix.crafterslogin.libs.mail.Transport;
import dev.zentetix.crafterslogin.libs.mail.internet.InternetAddress;
import dev.zentetix.crafterslogin.libs.mail.internet.MimeMessage;

import java.util.Properties;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class MailerService {

    private final CraftersLogin plugin;
    /**
     * Stays null until loadConfig runs with email enabled; sendEmailAsync refuses to send while it
     * is null.
     */
    private Session mailSession;
    private boolean enabled;
    private String host;
    private int port;
    private String username;
    private String password;
    private String senderEmail;
    private String senderName;
    private boolean useTls;
    private boolean useSsl;

    /**
     * Written by the async connection test and read by callers on other threads, hence volatile.
     * It changes only when a test runs, not when a send fails.
     */
    private volatile boolean smtpReachable = true;

    public MailerService(CraftersLogin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Can be called again to reload; each enabled load builds a new session and starts a new test.
     * When disabled it returns before touching the other fields, so an earlier session may remain,
     * but enabled set to false still blocks sending.
     */
    public void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("recovery.email.enabled", false);
        
        if (!enabled) return;

        this.host = plugin.getConfig().getString("recovery.email.host", "smtp.gmail.com");
        this.port = plugin.getConfig().getInt("recovery.email.port", 587);
        this.username = plugin.getConfig().getString("recovery.email.username", "youremail@gmail.com");
        this.password = plugin.getConfig().getString("recovery.email.password", "your-app-password");
        this.senderEmail = plugin.getConfig().getString("recovery.email.sender-email", "noreply@yourserver.com");
        this.senderName = plugin.getConfig().getString("recovery.email.sender-name", "CraftersLogin Security");
        this.useTls = plugin.getConfig().getBoolean("recovery.email.use-tls", true);
        this.useSsl = plugin.getConfig().getBoolean("recovery.email.use-ssl", false);

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        // With auth on, the session asks the Authenticator below for credentials whenever
        // Transport.send opens a connection.
        props.put("mail.smtp.auth", "true");
        
        // TLS and SSL are independent flags; if both are set, both sets of properties are added.
        if (useTls) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        if (useSsl) {
            props.put("mail.smtp.ssl.enable", "true");
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }

        // Add timeout properties to prevent hanging on mail operations
        props.put("mail.smtp.connectiontimeout", "5000"); // 5 seconds
        props.put("mail.smtp.timeout", "5000"); // 5 seconds
        props.put("mail.smtp.writetimeout", "5000"); // 5 seconds

        // The anonymous Authenticator reads the username and password fields when it is called,
        // not when it is created.
        mailSession = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });

        plugin.getLogger().info("MailerService initialized (SMTP: " + host + ":" + port + ")");

        // Validate SMTP connectivity asynchronously — won't block plugin startup
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::testSmtpConnection);
    }

    /**
     * Tests the SMTP connection and credentials on a background thread.
     * If the server is unreachable or authentication fails, logs a clear
     * SEVERE warning so the admin knows recovery emails are broken.
     * The plugin will continue running normally — only email sending is affected.
     */
    private void testSmtpConnection() {
        // connect is given host, port and credentials directly, and try-with-resources closes the
        // transport whether the test passes or fails.
        try (Transport transport = mailSession.getTransport("smtp")) {
            transport.connect(host, port, username, password);
            plugin.getLogger().info("[MailerService] SMTP connection test passed — recovery emails are operational.");
            smtpReachable = true;
        } catch (AuthenticationFailedException e) {
            // Caught ahead of the general MessagingException so rejected credentials get their own
            // message instead of the connection one.
            smtpReachable = false;
            plugin.getLogger().severe("[MailerService] SMTP authentication FAILED for user '" + username
                    + "' on " + host + ":" + port + ". Password recovery will NOT work until this is fixed. "
                    + "If using Gmail, make sure you are using an App Password, not your account password. "
                    + "Error: " + e.getMessage());
        } catch (MessagingException e) {
            // Any other messaging failure lands here, such as an unreachable host or a timeout
            // past the 5000 ms limits.
            smtpReachable = false;
            plugin.getLogger().severe("[MailerService] Could not connect to SMTP server " + host + ":" + port
                    + ". Password recovery will NOT work until this is fixed. "
                    + "Check that the host/port are correct and that the server is reachable. "
                    + "Error: " + e.getMessage());
        }
    }

    /**
     * Returns at once; the message is built and sent on a Bukkit async task, so the caller gets no
     * success or failure signal.
     */
    public void sendEmailAsync(String toRecipient, String subject, String htmlContent) {
        if (!enabled || mailSession == null) {
            plugin.getLogger().warning("[MailerService] Cannot send email — service is disabled or not configured.");
            return;
        }

        // Once the startup test has failed, every send is refused until loadConfig runs a test
        // that passes.
        if (!smtpReachable) {
            plugin.getLogger().warning("[MailerService] Attempted to send email to " + toRecipient
                    + " but SMTP is unreachable (startup test failed). "
                    + "Check your config.yml recovery settings.");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Message message = new MimeMessage(mailSession);
                message.setFrom(new InternetAddress(senderEmail, senderName));
                // InternetAddress.parse accepts a comma-separated list, so toRecipient may name
                // several addresses; a malformed one throws and is logged below.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toRecipient));
                message.setSubject(subject);
                message.setContent(htmlContent, "text/html; charset=utf-8");

                // The static send opens its own connection through the session's Authenticator
                // rather than reusing the test transport.
                Transport.send(message);
                plugin.getLogger().info("[MailerService] Recovery email sent to: " + toRecipient);
            } catch (Exception e) {
                // Every exception is caught here, so a bad address or SMTP error is only logged
                // and never reaches the scheduler.
                plugin.getLogger().log(Level.SEVERE, "[MailerService] Failed to send email to " + toRecipient, e);
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSmtpReachable() {
        return smtpReachable;
    }
}
