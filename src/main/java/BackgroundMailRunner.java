/*
 * Sends one mail per queued job on the thread that runs it: each ColumnDef in jobs gives the
 * recipient in name and the body in value, while the sending mode, subject, attachments, database
 * and user are shared by every send. A job that throws is printed and the loop moves on to the
 * next.
 */
import java.util.ArrayList;

class BackgroundMailRunner implements Runnable {
	final ArrayList jobs;
	final MySqlDatabase db;
	final UserContext user;
	final int sendUsing;
	final String subject;
	final ArrayList attachments;
	final MergedMailServlet sender;

	BackgroundMailRunner(MergedMailServlet sender, ArrayList jobs, MySqlDatabase db, UserContext user,
			int sendUsing, String subject, ArrayList attachments) {
		this.sender = sender;
		this.jobs = jobs;
		this.db = db;
		this.user = user;
		this.sendUsing = sendUsing;
		this.subject = subject;
		this.attachments = attachments;
	}

	@Override
	public void run() {
		int total = jobs.size();
		for (int i = 0; i < total; i++) {
			try {
				ColumnDef job = (ColumnDef) jobs.get(i);
				System.out.println("background job:" + job.name + job.value);
				sender.sendMailWithLog(db, user, sendUsing, job.name, subject, job.value, attachments, true, false,
						null);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}
}
