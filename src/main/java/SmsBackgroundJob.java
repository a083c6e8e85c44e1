/*
 * Sends a list of SMS messages as a Runnable job. Each ColumnDef entry is printed first. When the
 * user's SMS flag is 1 and both name and value are set, the entry goes to the sender's sendSms
 * with the SMSSender setting. An exception on one entry is printed and the loop moves on to the
 * next.
 */
import java.util.ArrayList;

class SmsBackgroundJob implements Runnable {

    final UserContext userContext;
    final ArrayList messages;
    final BaseServlet2 sender;

    SmsBackgroundJob(BaseServlet2 sender, UserContext userContext, ArrayList messages) {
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

                ColumnDef tp = (ColumnDef) this.messages.get(c);
                System.out.println("background job:" + tp.name + tp.value);

                if (issmsEnabled && (tp.name) != null && (tp.value) != null) {
                    this.sender.sendSms(this.userContext, tp.name, this.userContext.getSettingText("SMSSender"), tp.value);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

    }

}
