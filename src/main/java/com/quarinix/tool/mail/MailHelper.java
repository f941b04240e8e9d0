/*
 * Sends a notification e-mail through JavaMail, using SMTP settings read from an asset properties
 * file. sendGpsMail reads the on/off state and the recipient from SharedPreferencesHelper on the
 * calling thread. It returns early when sending is off or no address is set; otherwise the asset
 * read, session setup and send all happen on a new thread.
 */
package com.quarinix.tool.mail;

import android.content.Context;
import android.text.TextUtils;

import com.quarinix.tool.util.Logger;
import com.quarinix.tool.util.SharedPreferencesHelper;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public final class MailHelper {

    /**
     * SMTP server, port, sender account and password, shipped in assets.
     */
    private static final String MAIL_PROPERTIES = "mail.properties";

    private MailHelper() {
    }

    /**
     * Mails subject and content to the address saved on the e-mail page, only when the switch
     * there is on ("已启用"). Sending runs on a new thread; a failure is logged and dropped.
     */
    public static void sendGpsMail(Context context, String subject, String content) {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context);
        String emailState = helper.getString("email_state");
        String emailSetting = helper.getString("email_setting");
        if (!"已启用".equals(emailState) || TextUtils.isEmpty(emailSetting)) {
            return;
        }
        // Each call starts its own thread, so mails are not ordered and the caller gets no result.
        new Thread(() -> {
            try {
                Properties props = new Properties();
                try (InputStream in = context.getAssets().open(MAIL_PROPERTIES)) {
                    props.load(in);
                }
                String user = props.getProperty("mail.user");
                String password = props.getProperty("mail.password");
                // The loaded properties configure the session directly; the authenticator answers
                // a login request with mail.user and mail.password from the same file.
                Session session = Session.getInstance(props, new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password);
                    }
                });
                MimeMessage message = new MimeMessage(session);
                message.setFrom(props.getProperty("mail.from"));
                // setRecipients with a String parses it as an address list, so the saved value may
                // hold several comma-separated addresses.
                message.setRecipients(Message.RecipientType.TO, emailSetting);
                message.setSubject(subject, "UTF-8");
                message.setText(content, "UTF-8");
                Transport.send(message);
            } catch (Exception e) {
                Logger.log("发送邮件失败: " + e);
            }
        }).start();
    }
}
