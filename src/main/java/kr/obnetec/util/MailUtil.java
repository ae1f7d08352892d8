/*
 * Sends one e-mail through an SMTP server with JavaMail, using either a plain-text body or a body
 * with a caller-given content type. Without contacting a server, it returns false when the
 * recipient or the host is blank. Otherwise it builds a fresh session, adds password
 * authentication only when a user name is given, and returns true once Transport.send completes.
 * Address and transport failures reach the caller as exceptions.
 */
package kr.obnetec.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtil {
    /**
     * Passes a null content type, so the body is sent through setText as plain text.
     */
    public static final boolean sendMail(String smtpHost, 
                                         int smtpPort,
                                         String smtpUser, 
                                         final String smtpPasswd,
                                         String from,
                                         String to, 
                                         String subject, 
                                         String text) throws Exception {
        return sendMail(smtpHost, smtpPort, smtpUser, smtpPasswd, from, to, subject, text, null);
    }
    
    public static final boolean sendMail(String smtpHost, 
                                         int smtpPort,
                                         String smtpUser, 
                                         final String smtpPasswd,
                                         String from,
                                         String to, 
                                         String subject, 
                                         String text,
                                         String contentType) throws Exception {
        // 수신자가 없을 경우
        if(EnUtility.isBlank(to)) {
            return false;
        }
            
        // SMTP 서버가 없을 경우
        if(EnUtility.isBlank(smtpHost)) {
            return false;
        }

        java.util.Properties props = new java.util.Properties();
        props.put("mail.smtp.host", smtpHost);
        
        // The port is set only when it is positive; zero or a negative value leaves the JavaMail
        // default.
        if(smtpPort > 0) props.put("mail.smtp.port", ""+smtpPort);
        
        Authenticator authenticator = null;
        
        // SMTP authentication is turned on only for a non-blank user name; with no user, any
        // password is ignored.
        if(!EnUtility.isBlank(smtpUser)) {
            props.put("mail.smtp.auth", "true");
            
            authenticator = new javax.mail.Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpUser, smtpPasswd);
                }
            };
        }
        
        // getInstance builds a new session for each call, so the properties of one call never
        // carry over to the next.
        Session session      = Session.getInstance(props, authenticator);
        Message message      = new MimeMessage(session);
        if(!EnUtility.isBlank(from)) {
            message.setFrom(new InternetAddress(from));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        
        message.setSubject(subject);
        // A value such as "text/html; charset=UTF-8" is applied through setContent instead of
        // setText.
        if(contentType != null)
            message.setContent(text, contentType);
        else
            message.setText(text);
        Transport.send(message);
        
        return true;
    }
}
