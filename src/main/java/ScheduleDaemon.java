/*
 * Runs timed messaging jobs: birthday greetings, scheduled SMS, scheduled mails and appointment
 * reminders. In web mode it runs them for every eligible client database on this server; otherwise
 * it runs them for the single configured database. run() opens one connection and calls the four
 * jobs in a fixed order on it. Each job catches and logs its own exceptions, so one failing job
 * does not stop the others. The jobs share the UserContext filled from `companyinfo` and
 * `companypref`. Due items are matched against UTC time within a window of windowMinutes ending
 * now.
 */
import java.sql.ResultSetMetaData;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements Runnable so it can be handed to a thread, but run() can also be called directly, as
 * TestScheduleSMSDaemonServlet does.
 */
public class ScheduleDaemon extends BaseServlet2 implements Runnable
{
  /**
   * Lookback span in minutes. It is used for one-off schedule times, recurring minute lists and
   * the 06:00 birthday slot, and it is halved around now for appointment reminders. With 20,
   * birthdays run from 06:00 to 06:20 UTC.
   */
  private int windowMinutes=20;
  /**
   * Shared by all four jobs. It carries the server config and, once loaded, the company info and
   * settings of the database in use. In web mode its DBName property is rewritten for each client.
   */
  UserContext context=null;
  /**
   * Set to true after company info and settings are first loaded in non-web mode, so later jobs
   * reuse the loaded context. Nothing in this class sets it back to false, so a non-web instance
   * loads settings only once.
   */
  boolean birthdayDone=false;
  /**
   * Written only by runScheduledSms in non-web mode. When it is false, sendAppointmentReminders
   * returns at once in non-web mode.
   */
  boolean smsApiReachable=true;
  /**
   * When true, a false result from a send helper is escalated through throwException, and one-off
   * schedule rows are deleted after processing. It is also passed to the send helpers for
   * scheduled messages and reminders, while the birthday sends pass a literal true.
   */
  boolean liveRun=false;
  /**
   * Gates most log lines; some invalid-recipient lines and the birthday per-row catch blocks log
   * regardless of this flag.
   */
  boolean logEnabled=false;
  /**
   * Passed as the second argument of every writeLog call made here.
   */
  private String logPrefix="";
  //constructor gets server config file
  public ScheduleDaemon( ConfigFile configfile,int windowMinutes0,boolean isweb,String logPrefix0)
  {
    logPrefix=logPrefix0;    
    windowMinutes=windowMinutes0;
    // isWeb is inherited. It decides whether run() walks the client databases listed in the master
    // tables or uses the one database named by DBName.
    isWeb=isweb;
    // A fresh context per daemon, so settings loaded by this instance live only in this instance.
    context=new UserContext();
    context.serverConfig=configfile;
  }
  
  
  
  /**
   * Any exception that escapes the job calls, such as a failed connection or master query, is
   * printed to System.out and ends this pass.
   */
  @Override
  public void run() 
  {
    try
    {
      if(logEnabled){writeLog(getUtcDateTimeString()+" Schedule Daemon called: ",logPrefix);}
      MySqlDatabase db=null;
      int serverGid;
        
      if(this.isWeb)
      {
          // The web-mode connection is built from DBHost, DBPort and DBAdmin, with password and
          // user applied afterwards. Each client database is selected later with useDatabase
          // rather than named here.
          db=new MySqlDatabase(context.serverConfig.getProperty("DBHost"),
             context.serverConfig.getProperty("DBPort"),context.serverConfig.getProperty("DBAdmin"),"");
          db.setPassword(context.serverConfig.getProperty("DBPass"));
          db.setUser(context.serverConfig.getProperty("DBUser"));
          
          // Finds this server's group ID; only a row with `Status`=1 counts.
          String thisServerID=context.serverConfig.getProperty("serverid");
          QueryResult goverProcesect=db.query("select `ServerGID` from `erprev_posrev`.`servers` where `ServerID`='"+
             thisServerID+"' and `Status`=1 ");
          
          // With no active row, the pass ends here after closing the result and the connection,
          // and no job runs.
          if(goverProcesect.next())
           {serverGid=goverProcesect.getInt("ServerGID");}
          else
          {
             if(logEnabled){writeLog(getUtcDateTimeString()+" server: "+thisServerID+" is not active, so Schedule Daemon task ignored ",logPrefix);}
             goverProcesect.close();
             db.close();
             return;
          }
          goverProcesect.close();
       

          // Eligible clients are those in this server group that are enabled, of `Type` 1 or 6,
          // have a non-empty `DB_NAME` and have a license that has not expired.
          QueryResult goverProcesect2=db.query("select `ID`,`DB_NAME` from `erprev_posrev`.`clients2` where `ServerGID`='"+serverGid+
             "' and `Enabled`=1 and (`Type`=1 OR `Type`=6 )  and `DB_NAME`!='' and `LicenseExpires` > UTC_TIMESTAMP()");
          // The loop body is a try, so an error for one client is logged and the loop moves on to
          // the next client.
          while(goverProcesect2.next())
           try {      
             if(logEnabled){writeLog(nowMillis()+"Executing for client "+goverProcesect2.getString("ID")+" "+goverProcesect2.getString("DB_NAME"),logPrefix);}
             // Keeps the config's DBName in step with the database selected on the next line.
             context.serverConfig.setProperty("DBName", goverProcesect2.getString("DB_NAME"));
             // All four jobs run against this client's database through the same connection.
             db.useDatabase(goverProcesect2.getString("DB_NAME"));
             
             // In web mode each job reloads company info and settings itself, so any client's
             // settings are fresh whichever job runs first.
             sendBirthdayGreetings(db);
             runScheduledSms(db);
             runScheduledMails(db);
             sendAppointmentReminders(db);
           }
           catch(Exception e){if(logEnabled){writeLog(nowMillis() +  " "+e.getMessage(),logPrefix);}}
          goverProcesect2.close();
          db.close();
      }
      else
      {
        // Non-web mode uses one database taken from DBName. No user or password is set on this
        // connection here.
        db=new MySqlDatabase(context.serverConfig.getProperty("DBHost"),
            context.serverConfig.getProperty("DBPort"),context.serverConfig.getProperty("DBName"),"");
        
         // In non-web mode, whichever job first reaches a settings-load block fills the context.
         // sendBirthdayGreetings does so only inside its 06:00 window; otherwise runScheduledSms
         // does. sendAppointmentReminders has no load block of its own.
         sendBirthdayGreetings(db);
         runScheduledSms(db);
         runScheduledMails(db);
         sendAppointmentReminders(db);
       db.close();
      }
      if(logEnabled){writeLog(nowMillis()+" Schedule Daemon done: ",logPrefix);}
        
    }
    catch(Exception e){e.printStackTrace(System.out);} 
  }
  
  
  
  
  /**
   * Only between 06:00 and 06:windowMinutes UTC, this finds customers whose birthday is today. It
   * mails and/or texts each one a template with column placeholders filled in. Each channel is
   * tried separately per customer.
   */
  public void sendBirthdayGreetings(MySqlDatabase db)
  {
       try
        {
          // These ones are for one client
          LocalTime utcTime=getUtcTime();
          // Example with windowMinutes 20: 06:15 passes, while 06:21 and 07:05 go to the "skipped"
          // branch.
          if(utcTime.getHour()==6 && utcTime.getMinute()<=this.windowMinutes)
          {
          //BirthDay Greetings
             if(this.isWeb || !birthdayDone)
             {
                // Only the first row of each settings table is used; first() positions the cursor
                // on it before loading.
                QueryResult companyinfoprocesect=db.query(" select * from  `companyinfo` limit 1");
                companyinfoprocesect.first();
                context.loadCompany(companyinfoprocesect);
                  
                QueryResult companySmsprocesect=db.query("SELECT * FROM `companypref`"+" "+" limit 1");
                companySmsprocesect.first();
                context.loadSettings(companySmsprocesect);
                // The five birthday settings are copied into the context one by one after
                // loadSettings, so the checks below read them by name.
                context.setSetting("SendSMSCustomerBirthday",companySmsprocesect.getInt("SendSMSCustomerBirthday"));
                context.setSetting("SMSCustomerBirthday",companySmsprocesect.getString("SMSCustomerBirthday"));
                context.setSetting("SendMailCustomerBirthday",companySmsprocesect.getInt("SendMailCustomerBirthday"));
                context.setSetting("MailCustomerBirthdaySubject",companySmsprocesect.getString("MailCustomerBirthdaySubject"));
                context.setSetting("MailCustomerBirthday",companySmsprocesect.getString("MailCustomerBirthday"));
                // The setting key is spelled "DateFormart", as stored.
                this.datePattern=context.getSettingText("DateFormart");
                if(!this.isWeb){birthdayDone=true;}
             }
                
             // Goes on only if at least one of the SMS or mail birthday flags is non-zero.
             if(context.getSettingInt("SendSMSCustomerBirthday")!=0 ||context.getSettingInt("SendMailCustomerBirthday")!=0 )
             {
                    //can send sms
                    boolean smsCanBeSent=true;
                    // SMS is ruled out when the company has SMS disabled or no API URL. The flag
                    // stays true when SendSMSCustomerBirthday isn't 1, but the SMS branch below
                    // also requires that value to be 1.
                    if(context.getSettingInt("SendSMSCustomerBirthday")==1)
                    {
                        if(context.getSmsEnabled()==0){smsCanBeSent=false;}
                        if(context.getSettingText("SMSAPIURL").isEmpty()){smsCanBeSent=false;}
                    }   

                    // Query parameters: status 1, plus today as "MM-dd" and "MM". For example, 7
                    // March gives MonthDay "03-07" and Month "03".
                    Map smsmap= new HashMap();
                    smsmap.put("Status",""+1);
                    smsmap.put("MonthDay",formatTodayWith("MM-dd"));
                    smsmap.put("Month",formatTodayWith("MM"));
                    // The builder returns the text after SELECT; its columns feed the placeholders
                    // below.
                    QueryResult birthdaysprocesect=db.query("SELECT "+SqlQueries.customerBirthdaysByMonthDay(smsmap));
                    // The column names from the metadata become the placeholder names used for
                    // every row.
                    ResultSetMetaData metaData = birthdaysprocesect.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    
                    while(birthdaysprocesect.next())
                    { 
                      //Send Mail if set
                      try {
                        // The mail conditions are checked for every row. If any of them fails,
                        // only a log line results and the SMS part still runs.
                        if(context.getSettingInt("SendMailCustomerBirthday")==1 && !context.getSettingText("MailCustomerBirthday").isEmpty() && context.getMailEnabled()==1)
                        {
                            String mailAddress=birthdaysprocesect.getString("Email");
                            if(MailSender.isValidAddress(mailAddress))
                            {
                                String mailText=context.getSettingText("MailCustomerBirthday"); 
                                String subject=context.getSettingText("MailCustomerBirthdaySubject"); 

                                // Every result column named in square brackets is replaced with
                                // this row's value in both body and subject. For example, "[Name]"
                                // becomes the customer's name from the `Name` column, if the query
                                // returns one.
                                for (int i = 1; i <= columnCount; i++ ) 
                                { 
                                   String colname=metaData.getColumnName(i);
                                   String val=birthdaysprocesect.getString(i);
                                   mailText=mailText.replace("["+colname+"]",val); 
                                   subject=subject.replace("["+colname+"]",val); 
                                }

                                if (this.logEnabled){ writeLog(nowMillis() +"Birthday MAIL Execution: " + mailAddress+":"+subject+":"+mailText,logPrefix); }

                                // A false result is escalated only on live runs. Any exception
                                // here is caught just below and logged, so the SMS part and later
                                // customers still run.
                                if (!sendMailWithLog(db, this.context, 0, mailAddress, subject, mailText,null, true, false,null) && liveRun) 
                                {throwException( "Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  SMS Login Credentials valid");  }

                            }
                            else
                            {
                                if (this.logEnabled){ writeLog(""+mailAddress+" is an invalid mail address",logPrefix); }
                            }
                        }
                        else
                        {
                            if (this.logEnabled){ writeLog("Birthday mail settings incomplete",logPrefix); }
                        } 
                      }
                      catch (Exception e) {writeLog(nowMillis() +  " "+e.getMessage(),logPrefix);}
                
                      //send SMS
                      try
                      { 
                       // SMS goes out only if the earlier checks allowed it, the flag is 1 and the
                       // template is non-empty.
                       if( smsCanBeSent && context.getSettingInt("SendSMSCustomerBirthday") ==1 && !context.getSettingText("SMSCustomerBirthday").isEmpty())
                         {
                           String smsSender=context.getSettingText("SMSSender");
                            String phone=birthdaysprocesect.getString("MobileNumber");
                            // Numbers rejected by isPhoneNumber are skipped with a log line.
                            if(isPhoneNumber(phone))
                            {
                               
                                String birthdayMessage=context.getSettingText("SMSCustomerBirthday");

                                // The same square-bracket placeholder replacement as for mail,
                                // applied to the SMS text only.
                                for (int i = 1; i <= columnCount; i++ ) 
                                { 
                                   String colname=metaData.getColumnName(i);
                                   String val=birthdaysprocesect.getString(i);
                                   birthdayMessage=birthdayMessage.replace("["+colname+"]",val); 
                                }
                                if (this.logEnabled){ writeLog(nowMillis() +"Birthday SMS Execution: " + phone+":"+birthdayMessage, logPrefix); }
                                // The birthday SMS passes a literal true where the scheduled jobs
                                // pass liveRun.
                                if (!sendSmsTo(this.context,phone,smsSender,birthdayMessage,true,false,null) && liveRun) 
                                {throwException( "Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");  }
                            }
                            else
                            {
                                if (this.logEnabled){ writeLog(""+phone+"is an invalid number",logPrefix); }
                            }
                       }
                       else
                       {
                            if (this.logEnabled){ writeLog("Birthday sms settings incomplete",logPrefix); }
                       }
                     } 
                      catch (Exception e) {writeLog(nowMillis() +  " "+e.getMessage(),logPrefix);}              
                   } 
                   // Closed only after every row has been tried on both channels.
                   birthdaysprocesect.close();
                }
           }
           else
           {
                // Outside the 06:00 window nothing is queried or loaded here.
                if (this.logEnabled){ writeLog(getUtcDateTimeString()+" Birthday  Execution skipped",logPrefix); }
           }                 
       }
       catch (Exception e) {if (this.logEnabled){ writeLog(nowMillis() +  " "+e.getMessage(),logPrefix); 
       }}
  }
  
  
  /**
   * Loads settings if needed, purges old form logs and checks SMS prerequisites. It then picks due
   * rows from `smsschedules`, sends them, and deletes each processed one-off row or stamps each
   * processed recurring one. A failed prerequisite throws into the method's own catch, which ends
   * only this job.
   */
  public void runScheduledSms(MySqlDatabase db)
  {
    try
    {
        // In non-web mode this block is skipped once any job has already loaded the settings.
        if(this.isWeb || !birthdayDone)
        {
               QueryResult companyinfoprocesect=db.query(" select * from  `companyinfo` limit 1");
               companyinfoprocesect.first();
               context.loadCompany(companyinfoprocesect);

               QueryResult companySmsprocesect=db.query("SELECT * FROM `companypref`"+" "+" limit 1");
               companySmsprocesect.first();
               context.loadSettings(companySmsprocesect);
               this.datePattern=context.getSettingText("DateFormart");
               if(!this.isWeb){birthdayDone=true;}
        }

       // Removes `formlog` rows older than 24*60*60 = 86400 seconds before now. For example, a
       // nowSeconds of 1000000 deletes rows older than FROM_UNIXTIME(913600). runScheduledMails
       // repeats the same purge.
       String delScLogs="delete from `formlog` where  `LastUpdate` < FROM_UNIXTIME("+(nowSeconds()-(24*60*60))+")";
       db.execute(delScLogs);       
       // These three checks run after the purge, so the purge happens even when SMS is off.
       if(context.getSmsEnabled()==0){throw new Exception ("SMS sending not enabled");}
       if(context.getSettingInt("SMSScheduleEnabled")==0){throw new Exception ("SMS Scheduling not enabled");}
       if(context.getSettingText("SMSAPIURL").isEmpty()){throw new Exception ("SMS API NOT PROVIDED");}

       // The reachability check runs only in non-web mode. Its result is kept in smsApiReachable
       // so that sendAppointmentReminders can skip when the API is down.
       if(!this.isWeb)
       {
                //check if sms api currently reachable in this db 
               smsApiReachable=checkUrlReachable(context.getSettingText("SMSAPIURL"),1000,false);

               if(!smsApiReachable){throw new Exception ("SMS API Server not reachable. Check Your Internet Connection");}
       }
       String smsSender=context.getSettingText("SMSSender");
        //Get schedules for sending now
       String schedSql = 
                   "select *,LEFT(MONTHNAME(UTC_DATE()),3) as `MonthName` ,LEFT(DAYNAME(UTC_DATE()),3) as `WeekDay` ,DAYOFMONTH(UTC_DATE()) as `DayOfMonth`,"+
                   " HOUR(UTC_TIMESTAMP()) as `Hour`, MINUTE(UTC_TIMESTAMP()) as `Minute` from `smsschedules`"+
                   " where ( `ScheduleDateTime` >=Date_SUB(UTC_TIMESTAMP(),interval "+windowMinutes+" MINUTE) AND"+
                   " `ScheduleDateTime`<=UTC_TIMESTAMP()) OR `ScheduleDateTime` IS NULL";  
       // Each row comes back with the current UTC month and weekday as three-letter names, plus
       // day of month, hour and minute. The rows chosen are one-off rows whose ScheduleDateTime
       // lies in the last windowMinutes minutes up to now, and every recurring row with a null
       // ScheduleDateTime.
       QueryResult schedprocesect=db.query(schedSql);
       while(schedprocesect.next()) 
       { 
           boolean process=false;
           // A non-blank ScheduleDateTime marks a one-off row; the SQL window has already decided
           // that it is due.
           if(isNotBlank(schedprocesect.getString("ScheduleDateTime")))
           {
               process=true; //this is from date time
           }
           else
           {
                // Recurring rows match when each field is "*" or holds the current value. Mon and
                // WeD use plain substring tests, so "Mon,Wed" contains "Wed". Day and Hou are
                // wrapped in commas so whole numbers are matched: on day 12, ",1,12," contains
                // ",12,", while day 2 finds no ",2,".
                if((schedprocesect.getString("Mon").equals("*") || schedprocesect.getString("Mon").contains(schedprocesect.getString("MonthName"))) &&
                   (schedprocesect.getString("WeD").equals("*") || schedprocesect.getString("WeD").contains(schedprocesect.getString("WeekDay"))) &&
                   (schedprocesect.getString("Day").equals("*") || ("," + schedprocesect.getString("Day") + ",").contains("," + schedprocesect.getString("DayOfMonth") + ",")) &&
                   (schedprocesect.getString("Hou").equals("*") || ("," + schedprocesect.getString("Hou") + ",").contains("," + schedprocesect.getString("Hour") + ","))) {
                       //Check minutes
                       if(!schedprocesect.getString("Min").equals("*"))
                       {
                           // Each listed minute is accepted if it falls within windowMinutes
                           // before the current minute. With a window of 20, minute 35 now and Min
                           // "0,30", 30 lies in [15,35] and matches. A non-numeric entry makes
                           // parseInt throw, which ends the whole job in the catch.
                           String[] mins=schedprocesect.getString("Min").split(",");
                           int currentMinute=schedprocesect.getInt("Minute");
                           for(String m : mins)
                           {
                               int mNo=Integer.parseInt(m);
                               if(mNo>=(currentMinute-windowMinutes) && mNo<=(currentMinute))
                               {
                                 process=true;
                                 break;
                               }
                           }
                       }
                       else
                       {
                         process=true;
                       }
                }
           }
                     
           if(process)
           {
                // CustomQuery holds base64-encoded SQL. Each row of its result is one recipient,
                // and its columns supply the placeholders.
                if(isNotBlank(schedprocesect.getString("CustomQuery")))
                {
                    //SQL destinations
                    //Get destinatons
                    QueryResult customProcesect=db.query(base64DecodeUtf8(schedprocesect.getString("CustomQuery")));
                    ResultSetMetaData metaData = customProcesect.getMetaData();
                    int columnCount = metaData.getColumnCount();    
                    
                    while(customProcesect.next())
                    { 
                        // The number comes from the result column named by ToField when ToField is
                        // set; otherwise the schedule's fixed To value is used for every row.
                        String mobileField=schedprocesect.getString("ToField");
                        String phone=schedprocesect.getString("To");
                        if(isNotBlank(mobileField)){phone=customProcesect.getString(mobileField);}
                        // Do phone validation
                        if(isPhoneNumber(phone))
                        {
                            String birthdayMessage=schedprocesect.getString("Message");
                            // Placeholders here use braces, as in {Name}, unlike the square
                            // brackets of the birthday templates.
                            for (int i = 1; i <= columnCount; i++ ) 
                            { 
                               String colname=metaData.getColumnName(i);
                               String val=customProcesect.getString(i);
                               birthdayMessage=birthdayMessage.replace("{"+colname+"}",val);                                            
                            }
                            if (this.logEnabled){ writeLog(nowMillis() +  "Schedule SMS Execution: " + phone+":"+birthdayMessage,logPrefix); }
                            // liveRun is passed to the sender as well as deciding whether a
                            // failure is escalated. An escalated failure leaves the loop and skips
                            // the delete or stamp below.
                            if (!sendSmsTo(this.context,phone,smsSender,birthdayMessage,this.liveRun,false,null) && liveRun) 
                            {throwException( "Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");  }
                        }
                        else
                        {
                            // This line is logged even when logging is off.
                            writeLog(""+phone+"is an invalid number",logPrefix);
                        }
                    }    
                    customProcesect.close();
                }
                else
                {
                    if (this.logEnabled){ writeLog(nowMillis() +  "Schedule SMS Execution: " + schedprocesect.getString("To")+":"+schedprocesect.getString("Message"),logPrefix); }
                    // Without CustomQuery, the comma-separated To list is sent in one call,
                    // without the per-number validation used above.
                    if (!sendSmsMultiple(this.context,schedprocesect.getString("To").split(","),smsSender,schedprocesect.getString("Message"),this.liveRun,false,null) && liveRun) 
                    {throwException( "Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");  }
                    
                }
                //update DateTimeLastExecuted or delete
                if(isNotBlank(schedprocesect.getString("ScheduleDateTime")))
                {   if(liveRun){db.execute("delete from `smsschedules`  where `ID`="+schedprocesect.getString("ID"));}}
                else
                {
                    // A one-off row is deleted only on live runs. A recurring row gets its
                    // DateTimeLastExecuted stamped on every processed run, live or not.
                    db.execute("update `smsschedules` set `DateTimeLastExecuted`=UTC_TIMESTAMP() where `ID`="+schedprocesect.getString("ID"));
                }                  
           }
       }
       // Reached only when every row was handled without an escalated failure.
       schedprocesect.close();
    }
    catch (Exception e) {if (this.logEnabled){ writeLog(nowMillis() +  " "+e.getMessage(),logPrefix); }}
  }
    
    /**
     * Follows runScheduledSms for `mailschedules`. It requires mail to be enabled and still checks
     * SMSScheduleEnabled. It rejects mail provider value 5, and it has no reachability check.
     */
    public void runScheduledMails(MySqlDatabase db)
    {
        try {       
            
            
            // Same shared settings-load block as the other jobs.
            if(this.isWeb || !birthdayDone)
            {
                   QueryResult companyinfoprocesect=db.query(" select * from  `companyinfo` limit 1");
                   companyinfoprocesect.first();
                   context.loadCompany(companyinfoprocesect);

                   QueryResult companySmsprocesect=db.query("SELECT * FROM `companypref`"+" "+" limit 1");
                   companySmsprocesect.first();
                   context.loadSettings(companySmsprocesect);
                   this.datePattern=context.getSettingText("DateFormart");
                   if(!this.isWeb){birthdayDone=true;}
            }
            // Same 86400-second `formlog` purge as in runScheduledSms, run before the mail
            // prerequisites are checked.
            String delScLogs="delete from `formlog` where  `LastUpdate` < FROM_UNIXTIME("+(nowSeconds()-(24*60*60))+")";
            db.execute(delScLogs);
            
            if(context.getMailEnabled()==0){throw new Exception ("EMail sending not enabled");}
            if(context.getSettingInt("SMSScheduleEnabled")==0){throw new Exception ("SMS/Email Scheduling not enabled");}
            if(context.getMailProvider()==5)
            {throw new Exception ("Specified Mail Provider is not allowed to be used for direct mails");}
            
            // The same window and recurring-row selection as the SMS job, applied to
            // `mailschedules`.
            String schedSql = 
                   "select *,LEFT(MONTHNAME(UTC_DATE()),3) as `MonthName` ,LEFT(DAYNAME(UTC_DATE()),3) as `WeekDay` ,DAYOFMONTH(UTC_DATE()) as `DayOfMonth`,"+
                   " HOUR(UTC_TIMESTAMP()) as `Hour`, MINUTE(UTC_TIMESTAMP()) as `Minute` from `mailschedules`"+
                   " where ( `ScheduleDateTime` >=Date_SUB(UTC_TIMESTAMP(),interval "+windowMinutes+" MINUTE) AND"+
                   " `ScheduleDateTime`<=UTC_TIMESTAMP()) OR `ScheduleDateTime` IS NULL";  
       QueryResult schedprocesect=db.query(schedSql);
       while(schedprocesect.next()) 
       { 
               boolean process=false;
               if(isNotBlank(schedprocesect.getString("ScheduleDateTime")))
               {
                   process=true; //this is from date time
               }
               else
               {
                    // Same recurring-field matching as in runScheduledSms, including the comma
                    // wrapping for Day and Hou.
                    if((schedprocesect.getString("Mon").equals("*") || schedprocesect.getString("Mon").contains(schedprocesect.getString("MonthName"))) &&
                       (schedprocesect.getString("WeD").equals("*") || schedprocesect.getString("WeD").contains(schedprocesect.getString("WeekDay"))) &&
                       (schedprocesect.getString("Day").equals("*") || ("," + schedprocesect.getString("Day") + ",").contains("," + schedprocesect.getString("DayOfMonth") + ",")) &&
                       (schedprocesect.getString("Hou").equals("*") || ("," + schedprocesect.getString("Hou") + ",").contains("," + schedprocesect.getString("Hour") + ","))) 
                       {
                           //Check minutes
                           if(!schedprocesect.getString("Min").equals("*"))
                           {
                               String[] mins=schedprocesect.getString("Min").split(",");
                               int currentMinute=schedprocesect.getInt("Minute");
                               for(String m : mins)
                               {
                                   int mNo=Integer.parseInt(m);
                                   if(mNo>=(currentMinute-windowMinutes) && mNo<=(currentMinute))
                                   {
                                     process=true;
                                     break;
                                   }
                               }
                           }
                           else
                           {
                             process=true;
                           }
                       }
                   }
                     
               if(process)
               {
                    // The CustomQuery value is base64-decoded SQL whose rows are the mail
                    // recipients.
                    if(isNotBlank(schedprocesect.getString("CustomQuery")))
                    {
                        //SQL destinations
                        //Get destinatons
                        QueryResult customProcesect=db.query(base64DecodeUtf8(schedprocesect.getString("CustomQuery")));
                        ResultSetMetaData metaData = customProcesect.getMetaData();
                        int columnCount = metaData.getColumnCount(); 
                        while(customProcesect.next())
                        { 
                            // The variable named phone holds a mail address taken from the column
                            // named by ToField; there is no fallback to a fixed address here.
                            String phone=customProcesect.getString(schedprocesect.getString("ToField"));
                            // Do mail validation
                            if(MailSender.isValidAddress(phone))
                            {
                                // Only the body gets {column} placeholders; the subject is sent as
                                // stored.
                                String mailText=schedprocesect.getString("Message");
                                for (int i = 1; i <= columnCount; i++ ) 
                                { 
                                   String colname=metaData.getColumnName(i);
                                   String val=customProcesect.getString(i);
                                   mailText=mailText.replace("{"+colname+"}",val);                                            
                                }
                                if (this.logEnabled){ writeLog(nowMillis() +  "Schedule MAIL Execution: " + phone+":"+mailText,logPrefix); }
                                // SendUsing from the schedule row is passed as the third argument,
                                // where the birthday mail passes 0.
                                if (!sendMailWithLog(db,context,schedprocesect.getInt("SendUsing"),phone,schedprocesect.getString("Subject"),mailText,
                                    null,this.liveRun,false,null) && liveRun) 
                                {
                                   throwException( "Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  SMS Login Credentials valid");  
                                }
                             }
                            else
                            {
                                writeLog(""+phone+" is an invalid mail address",logPrefix);
                            }
                        }    
                        customProcesect.close();
                    }
                    else
                    {
                       // Without CustomQuery, the ToField value itself is used as the recipient
                       // address.
                       if (this.logEnabled){ writeLog(nowMillis() +  "Schedule Mail Execution: " + schedprocesect.getString("ToField")+":"+schedprocesect.getString("Message"),logPrefix); }
                       if (!sendMailWithLog(db,context,schedprocesect.getInt("SendUsing"),schedprocesect.getString("ToField"),schedprocesect.getString("Subject"),
                           schedprocesect.getString("Message"),null,this.liveRun,false,null) && liveRun) 
                       {throwException( "Error Sending Mail! Please ensure your Internet Connection or SMS Server is reachable and  Mail Login Credentials valid");  }
                    }
                    //update DateTimeLastExecuted or delete
                    if(isNotBlank(schedprocesect.getString("ScheduleDateTime")))
                    {
                        // As in the SMS job, a one-off row is deleted only on live runs, and a
                        // recurring row is stamped.
                        if(liveRun){db.execute("delete from `mailschedules`  where `ID`="+schedprocesect.getString("ID"));}
                    }
                    else
                    {
                        db.execute("update `mailschedules` set `DateTimeLastExecuted`=UTC_TIMESTAMP() where `ID`="+schedprocesect.getString("ID"));
                    }  
               }
        }
        // Reached only when no escalated send failure left the loop early.
        schedprocesect.close();
    }
    catch (Exception e) {if (this.logEnabled){ writeLog(nowMillis() +  " "+e.getMessage(),logPrefix); }}
    }
    
    
    
    /**
     * Sends reminders for today's UTC bookings to staff and customers. A reminder is due when its
     * time, the appointment minus the lead minutes, falls within a window centred on now. SMS and
     * mail parts run independently, each behind its own enable check.
     */
    public void sendAppointmentReminders(MySqlDatabase db)
    {
        try 
        {
           // Relies on smsApiReachable from an earlier runScheduledSms call. In non-web mode an
           // unreachable API skips mail reminders too.
           if(!this.isWeb  && !smsApiReachable){return;} 
           if(context.getRenderServices()==0){return;}
           // Builds the BETWEEN bounds from windowMinutes. A value of 20 gives " -10 and 9" (20
           // whole minutes), and 15 gives " -7 and 7" (15 minutes).
           String timeDiff=" -"+(this.windowMinutes/2)+" and "+((this.windowMinutes-1)/2);
           // SMS reminders need SMS to be enabled and a non-blank API URL.
           if(context.getSmsEnabled()==1 && isNotBlank(context.getSettingText("SMSAPIURL")))
           {
               // TIMESTAMPDIFF gives the minutes from the reminder time to now, so a reminder due
               // 3 minutes ago yields 3 and falls inside the bounds.
               QueryResult staffSmsReminder=db.query(
               "select `servicebooking`.`StaffNotifySMS` as `SMS` ,`staff`.`MobileNumber`  ,"+
                "DATE_SUB(`DateAppointment_`,INTERVAL `MinB4StaffNotify` MINUTE) as `ReminderTime`"+
               " from `servicebooking`,`staff` where `servicebooking`.`StaffID`=`staff`.`ID`  and"+
               " `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4StaffNotify`>0 and"+
                " `servicebooking`.`StaffNotifySMS`!='' and `staff`.`MobileNumber`!='' and"+ 
               " TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4StaffNotify` MINUTE),UTC_TIME())"+
               " between "+timeDiff); 
               
               while(staffSmsReminder.next()) 
               { 
                   if (this.logEnabled){ writeLog(nowMillis() +  " Reminder SMS Execution: " + staffSmsReminder.getString("MobileNumber")+":"+
                                           staffSmsReminder.getString("SMS"),logPrefix); }
                   // The staff number is sent as stored; there is no isPhoneNumber check on this
                   // path.
                   if (!sendSmsTo(this.context,staffSmsReminder.getString("MobileNumber"), context.getSettingText("SMSSender"),
                           staffSmsReminder.getString("SMS"),this.liveRun,false,null) && liveRun)
                   { throwException( "Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");  } 
               }    
               staffSmsReminder.close();
               
               // Customers also need `CanReceiveSMS`=1, which staff rows are not checked for.
               QueryResult customerSmsReminder=db.query(
               "select `servicebooking`.`CustomerNotifySMS` as `SMS` ,`customers`.`MobileNumber`  ,"+
               "DATE_SUB(`DateAppointment_`,INTERVAL `MinB4CustomerNotify` MINUTE) as `ReminderTime`"+
               " from `servicebooking`,`customers` where `servicebooking`.`CustomerID`=`customers`.`ID`  and"+
               " `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4CustomerNotify`>0 and"+
               " `servicebooking`.`CustomerNotifySMS`!='' and `customers`.`MobileNumber`!='' and `customers`.`CanReceiveSMS`=1 and"+
               " TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4CustomerNotify` MINUTE),UTC_TIME())"+
               " between "+timeDiff); 
               
               while(customerSmsReminder.next()) 
               { 
                   if (this.logEnabled){ writeLog(nowMillis() +  " Reminder SMS Execution: " + customerSmsReminder.getString("MobileNumber")+":"+
                                           customerSmsReminder.getString("SMS") ,logPrefix); }
                   if (!sendSmsTo(this.context,customerSmsReminder.getString("MobileNumber"), context.getSettingText("SMSSender"),
                           customerSmsReminder.getString("SMS"),this.liveRun,false,null) && liveRun) 
                   { throwException( "Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");  } 
               }    
               customerSmsReminder.close();
               
           }
           
           // Mail reminders depend only on mail being enabled; this job checks no provider.
           if(context.getMailEnabled()==1 )
           {
               // The subject is shared by all reminder mails in this pass: company name,
               // appointment label, then " Reminder".
               String subject=context.getCompanyName()+" "+context.getApptLabel()+" Reminder";
               // Only a null mail body is excluded, so an empty `StaffNotifyEmail` still produces
               // a mail.
               QueryResult staffMailReminder=db.query(
               "select `servicebooking`.`StaffNotifyEmail` as `MailBody` ,`staff`.`ExMail` as `Email` ,"+
                "DATE_SUB(`DateAppointment_`,INTERVAL `MinB4StaffNotify` MINUTE) as `ReminderTime`"+
               " from `servicebooking`,`staff` where `servicebooking`.`StaffID`=`staff`.`ID`  and"+
               " `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4StaffNotify`>0 and"+
                " `servicebooking`.`StaffNotifyEmail` is not null and `staff`.`ExMail`!='' and"+ 
               " TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4StaffNotify` MINUTE),UTC_TIME())"+
               " between "+timeDiff); 
               
               while(staffMailReminder.next()) 
               { 
                   if (this.logEnabled){ writeLog(nowMillis() +  " Reminder Email Execution: " + staffMailReminder.getString("Email")+":"+
                                           staffMailReminder.getString("MailBody"),logPrefix); }
                   // sendMail's result is not checked, so liveRun has no effect on mail failures
                   // here.
                   sendMail(db,context,0,staffMailReminder.getString("Email"),subject,
                       staffMailReminder.getString("MailBody"),null,true);
               }                    
               staffMailReminder.close();
               
               
               // Customers also need `CanReceiveEmail`=1, which staff rows are not checked for.
               QueryResult customersMailReminder=db.query(
               "select `servicebooking`.`CustomerNotifyEmail`  as `MailBody` ,`customers`.`Email`  ,"+
               "DATE_SUB(`DateAppointment_`,INTERVAL `MinB4CustomerNotify` MINUTE) as `ReminderTime`"+
               " from `servicebooking`,`customers` where `servicebooking`.`CustomerID`=`customers`.`ID`  and"+
               " `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4CustomerNotify`>0 and"+
               " `servicebooking`.`CustomerNotifyEmail` is not null and `customers`.`Email`!='' and `customers`.`CanReceiveEmail`=1 and"+
               " TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4CustomerNotify` MINUTE),UTC_TIME())"+
               " between "+timeDiff); 
               
               while(customersMailReminder.next()) 
               { 
                   if (this.logEnabled){ writeLog(nowMillis() +  " Reminder Email Execution: " + customersMailReminder.getString("Email")+":"+
                                           customersMailReminder.getString("MailBody") ,logPrefix); }
                   sendMail(db,context,0,customersMailReminder.getString("Email"),subject,
                       customersMailReminder.getString("MailBody"),null,true);
               } 
               customersMailReminder.close();
           }
        }
        catch (Exception e) {if (this.logEnabled){ writeLog(nowMillis() +  " "+e.getMessage(),logPrefix); }}
    }
    
}
