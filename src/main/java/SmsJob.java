/**
 * Runnable that sends one SMS through the servlet's sendSms, using the context's SMSSender setting
 * as the sender. When debug logging is on, it prints the job first. Any exception is printed to
 * standard output and not thrown.
 */
class SmsJob implements Runnable {

        UserContext c;
        String mobile;
        String message;
        BaseServlet2 srv;

        SmsJob(BaseServlet2 srv, UserContext c, String mobile, String message) {
            this.srv = srv;
            this.c = c;
            this.mobile = mobile;
            this.message = message;
        }

        public void run() {
            try {
                if (c.debugLogging) {
                    System.out.println("SMS background job:" + this.mobile + this.message);
                }
                srv.sendSms(c, this.mobile, this.c.getSettingText("SMSSender"), message);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

        }

    }
