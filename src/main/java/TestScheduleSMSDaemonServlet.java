/*
 * Serves /TestScheduleSMSDaemon. It runs one live ScheduleDaemon pass on the request thread, then
 * replies with a plain-text start timestamp and " Finished".
 */
import java.io.IOException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "TestScheduleSMSDaemon", urlPatterns = {
    "/TestScheduleSMSDaemon"
})
//Test Schedule Message Daemon
public class TestScheduleSMSDaemonServlet extends BaseServlet {
  @Override
  public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase db, UserContext context) throws IOException
  {
    String ret=this.getUtcDateTimeString()+ " TestScheduleSMSDaemon";
    try
    {
        // Uses a 20-minute window and this servlet's web mode.
        ScheduleDaemon s=new ScheduleDaemon(context.serverConfig,20,this.isWeb,getRealPathOrSlash(getContext(),"System.out"));
        // A live run deletes one-off schedules once processed and escalates send failures.
        s.liveRun=true;
        s.run();
   
   }catch(Exception e){}
    // " Finished" is appended even when the run failed, since both run() and the empty catch above
    // absorb exceptions.
    ret+=" Finished";
    setPlainTextHeaders(response);
    setNoCacheHeaders(response);
    response.getWriter().write(ret);
  }

}
