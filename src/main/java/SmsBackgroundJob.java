import java.util.ArrayList;

class SmsBackgroundJob implements Runnable {

    final UserContext userContext;
    final ArrayList messages;
    final SmsDispatcher sender;

    SmsBackgroundJob(SmsDispatcher sender, UserContext userContext, ArrayList messages) {
        this.sender = sender;
        this.userContext = userContext;
        this.messages = messages;
    }

    @Override
    public void run() {

        boolean issmsEnabled = userContext.getSmsEnabled() == 1;
        int len = this.messages.size();
        for (int c = 0; c < len; c++) {
            try {

                SmsMessage tp = (SmsMessage) this.messages.get(c);
                System.out.println("background job:" + tp.recipient + tp.text);

                if (issmsEnabled && (tp.recipient) != null && (tp.text) != null) {
                    this.sender.sendSms(this.userContext, tp.recipient, this.userContext.getStringSetting("SMSSender"), tp.text);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

    }

}
