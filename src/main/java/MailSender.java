/*
 * Builds and sends one MIME email over SMTP with JavaMail. Callers set the host, port, auth, SSL
 * or STARTTLS flags and credentials, then the addresses, subject, text or HTML body, headers and
 * attachments. sendMessage connects the transport, builds the message, sends it to all its
 * recipients and closes the transport. The Session is built from the settings only on first use
 * and then reused, so later changes to settings that feed its properties do not reach it. Most
 * failures are stored in lastError and reported as false. With debug set, MessagingExceptions are
 * rethrown instead.
 */
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Email sender.
 *
 */
public class MailSender {
    
    /**
     * The to, cc and bcc fields are each one address string handed to MimeMessage.setRecipients,
     * which parses a comma-separated list. They start as "" so that addRecipients can call isEmpty
     * on them.
     */
    private String to;
    private String cc;
    private String bcc;
    private String from;
    private String replyTo;
    private String subject;
    private String text;
    private String html;
    /**
     * Null means no attachments, which makes buildMessage produce a single-part body. A non-null
     * list makes the message multipart.
     */
    private List<String> attachments;
    /** the name a stored file is sent under, where it differs from the stored one */
    private java.util.Map<String, String> attachmentNames = new java.util.HashMap<String, String>();
    /**
     * Created on the first addHeader call. While it is null, buildMessage copies no headers.
     */
    private Properties headers;
    /**
     * An empty or null host makes testConnection and buildMessage fail before any connection is
     * tried.
     */
    private String host = "";
    private MimeMessage message;
    /**
     * A port of 0 or less is never put in the properties or passed to connect, so the protocol's
     * default port applies.
     */
    private int port = 0;
    private boolean useAuth = false;
    private boolean useSsl = false;
    private boolean startTls = false;
    /**
     * When debug is true, debugOut must also be set, because the address setters and addRecipient
     * print to it unconditionally.
     */
    public boolean debug = false;
    public PrintStream debugOut;
    /**
     * Built once by createSessionIfNeeded and kept across sends and reset.
     */
    private Session session = null;
    private String username = "";
    private String password = "";
    /**
     * Holds the message of the last caught failure. After each sendMessage that reaches sending,
     * it also holds the server's last response.
     */
    public String lastError = "";
    
    /**
     * SMTPTransport encapsulates connection to SMTP server for sending messages.
     * 
     */
    protected SMTPTransport transport;

    /**
     * Basic Constuctor
     */
    public MailSender() {
        message = null;
        cc = "";
        to = "";
        bcc = "";
    }
    
    /**
     * Summarises the connection and address settings, one per line, for logging. The password and
     * message content are left out.
     */
    public String describe(){
    return "\r\nBASIC INFO\r\n"+
            "HOST:"+host+"\r\n"+
            "PORT:"+port+"\r\n"+
            "useauth:"+useAuth+"\r\n"+
            "usessl:"+useSsl+"\r\n"+
            "starttls:"+startTls+"\r\n"+
            "username:"+username+"\r\n"+
            "from:"+from+"\r\n"+
            "replyto:"+replyTo+"\r\n"+
            "bcc:"+bcc+"\r\n"+
            "cc:"+cc+"\r\n"+
            "to:"+to+"\r\n\r\n";
    }

    /**
     * Testing the smtp configuration. provide basic configuration (host, port, usessl, startsll , username & password)
     * @return boolean isConnected
     */
    public boolean testConnection() {
        // connectTransport stores connect errors instead of throwing when debug is off, so the
        // result comes from isConnected. On success the transport stays connected, and a following
        // sendMessage reuses it.
        try {
            if( ( host == null ) || host.isEmpty() )
            {
                throw new MessagingException( "SMPT HOST not provided" );
            }
            connectTransport();
            return transport.isConnected();
        } catch( Exception e ) {
            lastError=e.getMessage();
            if( debug )
            {
                e.printStackTrace(debugOut);
            }
            return false;
        }
    }

     /**
      * Sending the email with previous provided parameters (recipients, subject, body, host, port,...). <br/>
      * <b>calling this method twice in the same call to this service will cause the second call to try to resend the 
      * same properties that were provided in the first call</b>
     * @return boolean : success
     */
    public boolean send() throws MessagingException, IOException {
        return sendMessage();
    }

    /**
     * Sending the email with previous provided parameters (recipients, subject, body, host, port,...). 
     * <b>calling this method twice in the same call to this service will cause the second call to try to resend the 
      * same properties that were provided in the first call</b>
     * @return boolean : success
     */
    public boolean sendMessage() throws MessagingException, IOException {
        // If the connection fails, lastError already holds the reason from connectTransport.
        connectTransport();
        if( !transport.isConnected() )
        {
            return false;
        }
        try {
            // MessagingException from validation or building gives false, or is rethrown under
            // debug. An IOException from reading an attachment file always propagates.
            buildMessage();
        } catch( MessagingException ex ) {
            if( debug )
            {
                throw ex;
            }
             lastError=ex.getMessage();
            return (false);
        }
        if( debug )
        {
            for(Address a : message.getAllRecipients())
            {
                debugOut.print("RECEPIENTS: "+a.getType()+" "+a.toString()+"\r\n");
            }
        }
        try {
            transport.sendMessage( message, message.getAllRecipients() );
            return (true);
        } catch( MessagingException ex ) {
            if( debug )
            {
                throw ex;
            }
             lastError=ex.getMessage();
            return (false);
        } finally {
            // Runs after both success and failure of the send. Without debug, lastError ends with
            // the server's last response even on success. Under debug, that response goes to
            // standard output and not to debugOut.
            if( debug )
            {
                System.out.println( "Response: " + transport.getLastServerResponse() );
            }else
            {
                lastError=lastError+"\n Last Response: " + transport.getLastServerResponse();
            }
            // The transport is closed after every send, so the next send opens a new connection.
            closeTransport();
        }
    }

    /**
     * Create the session from the current settings, unless it exists already.
     */
    protected void createSessionIfNeeded() {
        if( session == null )
        {
            // The session is created with no Authenticator, so credentials reach the server only
            // through the connect calls.
            session = Session.getInstance( createSessionProperties(), null );
            if( debug )
            {
                session.setDebug( true );
            }
            if( debugOut != null )
            {
                session.setDebugOut( debugOut );
            }
        }
    }

    /**
     * Establish the connection using the current session, creating it if needed.
     *
      */
    protected void connectTransport() throws MessagingException {
        // An already connected transport is reused, so settings changed since then do not apply
        // until it is closed.
        if( (transport != null) && transport.isConnected() ) {
            return;
        }
        createSessionIfNeeded();
        // SSL uses the smtps transport, which connects over TLS from the start. Otherwise plain
        // smtp is used, with STARTTLS controlled by the session properties.
        if( useSsl )
        { 
            transport = (SMTPTransport) session.getTransport( "smtps" );
        } else
        {
            transport = (SMTPTransport) session.getTransport( "smtp" );
        }
        try{
        // With auth and a positive port, the port is passed explicitly. Otherwise the
        // three-argument connect takes the port from the session properties or the default.
        // Without auth, the username and password fields are still passed; they are "" unless set.
        if( useAuth )
        {
            if( port > 0 ){
                transport.connect( host, port, username, password );
            }else{
                transport.connect(host,username,password);
            }
        } else
        {
            transport.connect( host, username, password );
        }
        }catch( MessagingException ex ) {
            if( debug )
            {
                throw ex;
            }
             lastError=ex.getMessage();
        }
    }

    /**
     * Closing the connection.
     */
    protected void closeTransport() {
        // Errors while closing are ignored, so the finally block in sendMessage cannot replace the
        // send's own result or exception.
        try{
            if( transport != null )
            {
                transport.close();
            }
        } catch( Exception ex ) {

        }
    }

    /**
     * Creating the session properties that will be used for the message prepapration and transport.
     *
      */
    protected Properties createSessionProperties() {

        Properties props = new Properties();
        if( debug )
        {
            props.put( "mail.debug", "true" );
        }
        // The SSL branch always enables auth, even when useAuth is false. It sets both the smtps
        // keys and the smtp SSL keys.
        if( useSsl )
        {
            props.put( "mail.smtps.host", host );
            if( port > 0 )
            {
                props.put( "mail.smtps.port", port );
            }
            props.put( "mail.smtps.auth", "true" );
            props.put( "mail.transport.protocol", "smtps" );
            props.put( "mail.smtp.starttls.enable", "false" );
            props.put( "mail.smtp.ssl.enable", "true" );
            try{
                // MailSSLSocketFactory is used with its default settings. If it cannot be created,
                // the property is simply not set.
                MailSSLSocketFactory sf = new MailSSLSocketFactory();
                props.put("mail.smtp.ssl.socketFactory", sf);
            }catch( Exception ex){
                 if(debug){
                     debugOut.append(ex.getMessage());
                     ex.printStackTrace(debugOut);
                 }
            }
            if( useAuth )
            {
                props.put( "mail.smtps.auth", "true" );
                props.setProperty( "mail.user", username );
                props.setProperty( "mail.password", password );
            }
        }else{
            // The plain branch sets STARTTLS explicitly on or off and enables auth only when
            // useAuth is set.
            props.put( "mail.smtp.host", host );
            if( port > 0 )
            {
                props.put( "mail.smtp.port", port );
            }
            props.put( "mail.smtp.ssl.enable", "false" );
            if( startTls ){
                props.put( "mail.smtp.starttls.enable", "true" );
            }else{
                 props.put( "mail.smtp.starttls.enable", "false" );
            }
            if( useAuth )
            {
                props.put( "mail.smtp.auth", "true" );
                props.setProperty( "mail.user", username );
                props.setProperty( "mail.password", password );
            }
        }
        return props;
    }

    /**
     * Build the Mime Message message from the class attributes.
     *
      */
    protected void buildMessage() throws MessagingException, IOException {

        // Checks run in order: host first, then subject. A missing to address is caught later by
        // addRecipients.
        if( ( host == null ) || host.isEmpty() )
        {
            throw new MessagingException( "SMPT HOST not provided" );
        }
        if( ( subject == null ) || subject.isEmpty() )
        {
            throw new javax.mail.MessagingException( "Subject not provided" );
        }

        createSessionIfNeeded();
        // Each call makes a new message, so resending rebuilds it from the current fields.
        message = new MimeMessage( session );

        message.setSentDate( new Date() );
        if(headers != null){
            // The custom headers are set before From, Reply-To and Subject. A header of the same
            // name set here is therefore overwritten by those fields when they are present.
            for (Enumeration<Object> keys = headers.keys(); keys.hasMoreElements();) {
                   String key=keys.nextElement().toString();
                   message.setHeader(key, headers.getProperty(key));
            }
        }
        if( ( from != null ) && !from.isEmpty() )
        {
            message.setFrom( new InternetAddress( from ) );
        }

        if( ( replyTo != null ) && !replyTo.isEmpty() )
        {
            Address[] a={new InternetAddress( replyTo )};
            message.setReplyTo( a );
        }

        addRecipients();
        message.setSubject( subject );

        // With no attachments, HTML wins over text when both are set. If neither is set, no
        // content is set at all.
        if( (attachments == null) )
        {
            if( html != null )
            {
                message.setContent( html, "text/html" );
                message.setHeader("Content-Transfer-Encoding","base64");
            } else if( text != null )
            {
                message.setText( text );
            }
        } else
        {
            // The part order is the text part, then the HTML part, then one part per attachment in
            // the order they were added.
            Multipart mp = new MimeMultipart();
            MimeBodyPart messageBodyPart;
            if( text != null )
            {
                messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText( text );
                mp.addBodyPart( messageBodyPart );
            }
            if( html != null )
            {
                messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent( html, "text/html" );
                messageBodyPart.setHeader("Content-Transfer-Encoding","base64");
                mp.addBodyPart( messageBodyPart );
            }
            for( String fileName : attachments )
            {
                messageBodyPart = new MimeBodyPart();
                // Reads the file from the given path. A missing file raises IOException, which
                // propagates to the caller.
                messageBodyPart.attachFile(fileName);
                if( attachmentNames.containsKey(fileName) )
                {
                    messageBodyPart.setFileName( attachmentNames.get(fileName) );
                }
                mp.addBodyPart( messageBodyPart );
            }
            message.setContent( mp );
        }
    }

    /**
     * Clears only the recipients, attachments, built message and lastError. Subject, bodies,
     * headers, from, reply-to, attachment names and all connection settings stay for the next
     * message.
     */
    public void reset() {
        message = null;
        attachments = null;
        cc = "";
        to = "";
        bcc = "";
        this.lastError="";
    }
    
    /**
     * Setting pre-existing configuration
      * @param presetId : 1 for gmail,2 for yahoo, 3 for outlook, 4 for neuf.fr, 5 for a local server
     * @return boolean: if the preset exists.
     */
    public boolean applyPreset(int presetId){
        // Only the listed settings change, and the rest keep their earlier values. For example,
        // preset 3 leaves the port as it was, so with the default 0 the smtps default port is
        // used.
        boolean success=true;
        switch(presetId){
            case 1:
                this.setHost("smtp.gmail.com");
                this.setPort(465);
                this.setUseSsl(true);
                this.setUseAuth(true);
                break;
            case 2:
                this.setHost("smtp.mail.yahoo.com");
                this.setPort(465);
                this.setUseSsl(true);
                this.setUseAuth(true);
                break;
            case 3:
                this.setHost("smtp.live.com");
                this.setUseSsl(true);
                this.setUseAuth(true);
                break;
            case 4:
                this.setHost("smtp.neuf.fr");
                this.setUseAuth(true);
                break;
            case 5:
                this.setHost("127.0.0.1");
                this.setPort(25);
                this.setUseSsl(false);
                this.setStartTls(false);
                this.setUseAuth(false);
                break;
            default:
                success=false;
        }
        return success;
    }

    public void setHtml( String html ) {
        this.html = html;
    }

    /**
     * The list is created on first use. Adding the same path twice attaches it twice.
     */
    public void addAttachment( String fileName ) {
        if( attachments == null )
        {
            attachments = new ArrayList<String>();
        }
        attachments.add( fileName );
    }
    
    /** Attaches a stored file under the name it was uploaded with. */
    public void addAttachment( String fileName, String name ) {
        // The name map is keyed by path. Attaching one path twice under different names gives both
        // parts the last name.
        addAttachment( fileName );
        attachmentNames.put( fileName, name );
    }

    /**
     * A second call with the same key replaces the earlier value.
     */
    public void addHeader( String key,String value ) {
        if( headers == null )
        {
            headers = new java.util.Properties();
        }
        headers.setProperty( key,value );
    }

    public void setHost( String value ) {
        host = value;
    }

    public void setPort( int value ) {
        port = value;
    }

    public void setUsername( String value ) {
        username = value;
    }

    public void setPassword( String value ) {
        password = value;
    }

    public void setUseAuth( boolean value ) {
        useAuth = value;
    }

    public void setUseSsl( boolean value ) {
        useSsl = value;
    }
    
    public void setStartTls( boolean value ) {
        startTls = value;
    }

    public void setSubject( String value ) {
        subject = value;
    }

    public void setFrom( String value ) {
        from = value;
    }
    
    public String getFrom() {
      return from;
    }

    public void setReplyTo( String value ) {
        replyTo = value;
    }
    
    public String getReplyTo() {
      return replyTo;
    }
    
    /**
     * Prints to debugOut when debug is on, so debugOut must be set first.
     */
    public void setCc( String value ) {
        if( debug )
           debugOut.println("Setting cc to:"+value);
        cc = value;
    }

    public void setTo( String value ) {
        if( debug )
           debugOut.println("Setting to to:"+value);
        to = value;
    }

    public String getTo() {
      return to;
    }
    
    public void setBcc( String value ) {
        if( debug )
           debugOut.println("Setting bcc to:"+value);
        bcc = value;
    }

    public String getBcc() {
      return bcc;
    }

    /**
     * to is required and throws when empty. cc and bcc are added only when non-empty. All three
     * must be non-null.
     */
    protected void addRecipients() throws MessagingException {
        if(to.isEmpty()){
            throw new MessagingException("The Recipient TO field is empty");
        }
        addRecipient( to, RecipientType.TO );
        if( !cc.isEmpty() )
        {
            addRecipient( cc, RecipientType.CC );
        }
        if( !bcc.isEmpty() )
        {
            addRecipient( bcc, RecipientType.BCC );
        }
    }

    protected void addRecipient( String address, RecipientType type ) throws MessagingException {
        if( debug )
           debugOut.println("message_setRecipients "+type+" "+address );
        // Replaces any recipients of this type already on the message. It is called after the
        // message is created in buildMessage.
        message.setRecipients( type, address );
    }

    /**
     * Runs the cheap shape check before the strict InternetAddress parse. For example, "a@b@c"
     * fails the shape check with three parts, while "a@b" passes both checks.
     */
    public static boolean isValidAddress(String email) {
        boolean result = true;
        if( ( email == null ) || email.isEmpty() || !hasLocalAndDomain(email) )
        {
            return false;
        }
        try {
            new InternetAddress( email );
        } catch( Exception ex ) {
            result = false;
        }
        return result;
    }

    public static boolean hasLocalAndDomain(String email) {
        // split drops trailing empty strings, so "user@" yields one part and fails. "@host" yields
        // an empty first part and fails too. The email must not be null.
        String[] parts=email.split("@");
                return ((parts.length==2) && (!parts[0].isEmpty()) && (!parts[1].isEmpty()));        
    }

}
