/**
 * Runnable that sends one email through the servlet's sendMail, using the captured user context,
 * recipient, subject and body, and then closes the database connection it was given. When debug
 * logging is on, it prints the message first. Any exception is printed to standard output and not
 * rethrown.
 */
class MailJob implements Runnable {

        UserContext c;
        String recipient;
        String subject;
        String body; 
        MySqlDatabase connection;
        BaseServlet2 srv;

        MailJob(BaseServlet2 srv, UserContext c, String recipient, String subject, String body, MySqlDatabase connection) {
            this.srv = srv;
            this.c = c;
            this.recipient = recipient;
            this.subject = subject;
            this.body = body;
            this.connection = connection;
        }

        public void run() {
            try {
                if (c.debugLogging) {
                    System.out.println("MAIL background job:" + this.recipient + " " + this.subject + " " + this.body);
                }
                srv.sendMail(connection, c, 0, this.recipient, this.subject, this.body, null, true);
                connection.close();
                connection.close();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

        }
    }
