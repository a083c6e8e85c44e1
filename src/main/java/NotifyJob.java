/**
 * Runnable that, when run, passes the captured user context, mobile number and message to the
 * servlet's sendSmsInBackground, with no error handling of its own.
 */
class NotifyJob implements Runnable {

        UserContext c;
        String mobile;
        String message;
        BaseServlet2 srv;

        NotifyJob(BaseServlet2 srv, UserContext c, String mobile, String message) {
            this.srv = srv;
            this.c = c;
            this.mobile = mobile;
            this.message = message;
        }

        public void run() {
            srv.sendSmsInBackground(c, mobile, message);
        }
    }
