/*
 * Serves a page that lets user id 1 on the web build and download a full copy of the database, and
 * performs that export when rpMode is 7. The export drops temp_ tables and copies the client's
 * registration row into the `key` table. It then writes a schema script from buildSchemaSql and
 * buildCreateTablesSql, a name file, a version file and a database dump into a per-client
 * timestamped folder under tmp. encryptFile turns the script and dump into password zips; the
 * folder is then zipped and deleted, and the zip is streamed as an attachment and removed. Any
 * other rpMode renders instructions naming the minimum offline version.build.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Date;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="OnlineDatabaseDownload", urlPatterns={"/OnlineDatabaseDownload","/OnlineDatabaseDownload.jsp"})
public class OnlineDatabaseDownloadServlet   extends BaseServlet {
	
	// Base64 form of the password that encryptFile decodes for each password zip it makes.
	private final String encodedKey="Pn0uLlczP3lqM24t";

	// Handles both modes. renderPage runs first, and the access check then throws unless the
	// request came through the web and the user id is 1, so nobody else gets an export or the
	// form. Every exception, checked or not, leaves through sneakyThrow unchanged.
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase  cMysqlDb,UserContext userContext)   {
	try{
		renderPage(request, response, userContext, cMysqlDb);
		if(!isWeb || userContext.getUserId()!=1  ){   throw new Exception("Usage not allowed");       }
		String servletName=getScriptName(request);
		StringBuilder cTxt=new StringBuilder();
		String mName="";
		
		
		String mTimeStamp="",mSQL="";
		ResultSet rs = null;
		// The value 7 runs the export; every other value falls to the default branch and shows the
		// form.
		int rpMode=getIntParam(request, "rpMode");
		switch (rpMode) {

			case 7: {
				 String mPathSep= userContext.serverConfig.getProperty("pathsep");
				 // A blank pathsep property falls back to "/" so the paths built below still have
				 // separators; the empty value is logged only when debug logging is on.
				 if(isBlank(mPathSep)  ){
					 if(userContext.debugLogging){
					 	logError("path separator is empty:"+mPathSep);
					 }
					 
					 mPathSep="/";
				 }
				 
				 String mVersion= userContext.serverConfig.getProperty("version");
				 String mBuild= userContext.serverConfig.getProperty("build");
				 String mTmpDir=getRealPathOrSlash(getContext(),"tmp/") ;

				 mName=userContext.getCompanyName() + " Database on " + formatDateTimeAmPm(userContext.timeZoneOffset);
				 // Milliseconds since the epoch as text, naming both the export folder and the
				 // files in it: with timestamp T and client 5, files land in <tmp>/5/T/T.pre and
				 // so on, and the final archive is <tmp>/5/T.zip beside that folder.
				 mTimeStamp = (new Date()).getTime()+"";
				 
				 // In LIKE the underscore matches any one character, so every table named temp
				 // plus at least one more character is dropped before the dump.
				 rs = cMysqlDb.query("show tables like 'temp_%'");
				 while(rs.next()){
					String tmpTablename=rs.getString(1);
					cMysqlDb.execute("drop table `" + tmpTablename + "`");
				 }
				 
				 //Sync the key table with this client's registration record
				 mSQL="select * from `erprev_posrev`.`clients2` where `ID`="+userContext.getClientId();
				 // The client's registration row supplies DateReg, DateRegLong and Key, which,
				 // with the configured version and build, overwrite every row of `key` (the update
				 // has no WHERE) so the dump carries them; without a row the export stops before
				 // any file is written.
				 rs = cMysqlDb.query(mSQL);
				 if(rs.next()){
					String mDateReg=rs.getString("DateReg");
					String mDateRegLong=rs.getString("DateRegLong");
					String mKey=rs.getString("Key");
					mSQL="update `key` set `DateTime`='" + mDateReg + "'";
					mSQL+=" ,`DateTimeLong`='" + mDateRegLong + "'";
					mSQL+=" ,`Key`='" + mKey + "'";
					mSQL+=" ,`Version`='" + mVersion + "'";
					mSQL+=" ,`Build`='" + mBuild + "'";
					cMysqlDb.execute(mSQL);
				 }else{
					 throw new Exception("Configuration error: ClientID is different");
				 }
				 
				 String mPreOut="";

				 String mLn="";
				 // mLn is empty, so the script's statements are joined only by their semicolons;
				 // showAlter false groups each table's new columns into one statement.
				 mPreOut=buildSchemaSql(cMysqlDb,mLn,false);
				 
				 
				 
				 String mAttSendDir= mTmpDir + mPathSep + userContext.getClientId()   + mPathSep + mTimeStamp;
				 File mDir= new File (mAttSendDir);
				 // mkdirs returns false when the folder already exists, so success is judged by
				 // exists() instead of its return value.
				 mDir.mkdirs();
				 if (!mDir.exists())	{
					throw new Exception("Could not create backup file");
				 }
				 
				 
				 // .pre holds the schema script, bku.name a label such as the company line plus "
				 // V:3_12" for version 3 build 12, and .var just "3_12".
				 appendText(new File(mAttSendDir + mPathSep + mTimeStamp + ".pre"),mPreOut);
				 appendText(new File(mAttSendDir + mPathSep + "bku.name"),mName + " V:" + mVersion + "_" + mBuild);
				 appendText(new File(mAttSendDir + mPathSep + mTimeStamp + ".var"),mVersion +"_"+ mBuild);
				 // An os property of "1" selects the Windows form of the dump, anything else
				 // Linux; the dump is written as T.bku inside the export folder using the
				 // configured mysql bin path, port, user and password.
				 cMysqlDb.backupDatabase(   (userContext.serverConfig.getProperty("os").equals("1")?OperatingSystem.Windows : OperatingSystem.Linux), null, userContext.debugLogging,
						 mAttSendDir,  userContext.serverConfig.getProperty("pathtomysql_bin"), mAttSendDir + mPathSep + mTimeStamp + ".bku",
				  userContext.serverConfig.getProperty("DBPort"),  userContext.serverConfig.getProperty("DBUser"),  userContext.serverConfig.getProperty("DBPass") , userContext.dbName, true,false);
				 
				 // Only the script and dump are password-protected; bku.name and .var stay
				 // readable inside the outer zip. Each encrypted file keeps its original name
				 // after encryptFile swaps in the zipped content.
				 encryptFile(mAttSendDir + mPathSep + mTimeStamp + ".pre");
				 encryptFile(mAttSendDir + mPathSep + mTimeStamp + ".bku");
				 
				 // The outer zip is created beside the folder rather than inside it, so deleting
				 // the folder next leaves the zip intact.
				 zipDirectory(mAttSendDir,mAttSendDir+".zip");
				
				 System.out.println("Deleting directory:" + mAttSendDir + mPathSep);
				 deleteRecursive(new File(mAttSendDir + mPathSep));
				 
				 
				 logActivity(request, userContext, cMysqlDb,  translate2(userContext, "Downloaded") + " " + translate2(userContext, "entire") + " " + translate2(userContext, "database")
							+ " " + translate2(userContext, "for") + " " + translate2(userContext, "offline") + " " + translate2(userContext, "use") + "/" + translate2(userContext, "backup") );
				 File mFile=new File(mAttSendDir+".zip");
				 PrintWriter out = response.getWriter();
				
				 // Headers are set before copyFileToWriter writes any body; Content-Length is the
				 // zip size in bytes and Content-Disposition marks it as an attachment named by
				 // getFileName.
				 setHeaderFromLine(response,"Pragma: public");
				 setHeaderFromLine(response,"Expires: 0");
				 setHeaderFromLine(response,"Cache-Control: must-revalidate, post-check=0, pre-check=0");
				 
				 setHeaderFromLine(response,"Content-Length: " + mFile.length() + "");
				 setHeaderFromLine(response,"Content-Type: application/zip");
				 setHeaderFromLine(response,"Content-Disposition: attachment; filename=" + getFileName( mFile.getName() ));
				 setHeaderFromLine(response,"Filename: " + getFileName( mFile.getName() ));
				 setHeaderFromLine(response,"Content-Description: File Transfer");
				 copyFileToWriter(out,mFile);
				 // The zip is removed once copied; the per-client folder that held the timestamp
				 // folder is left in place.
				 mFile.delete();
			}break;
			
			
		default: {
			writeSearchBox(cTxt, userContext, servletName, "rpMode", "7");
			
				String mVersion= userContext.serverConfig.getProperty("version");
				String mBuild= userContext.serverConfig.getProperty("build");
			
				// The version.build shown here, e.g. 3.12, comes from the same properties the
				// export writes into .var and is given as the minimum offline release.
				appendString(cTxt,"<div class=\"callout \">          <p >"+
			             translateLabel(userContext, "You can download the entire data of your ")+ 
			             	"<b>" + appName + "</b> for backup purpose or use offline"+" <br/>"+
			 		     "To access or use the database, you will have to install the Offline <b>" +appName+ " version "+ mVersion+"."+mBuild+"</b> or higher"+" <br/>"+
			 		     " Copy the downloaded database file to the backups folder of the Offline <b>" +appName+"</b> after installation, then do a restore using the downloaded database" +
			 		     "</p>"+
			             "</div>");
			     
				writeChartDataTargets(cTxt, userContext, servletName, "Download Database");
			
			
			};
			break;
		}
	
		// Called for both branches, so in mode 7 it runs after the zip has been streamed.
		renderResponse(request, response, cMysqlDb, userContext,
				translateLabel(userContext,"Download Entire Database"), cTxt, rpMode);
	}catch(    Exception   e   ){
			throw sneakyThrow(e);
	}
	}
	
	//Replaces the file with a password-protected zip of itself
	protected void encryptFile(String filePath){
		try{
			String mFilePathEncrypted=filePath+".zip";
			if(zipWithPassword(filePath, mFilePathEncrypted, Base64Decoder.decodeBase64String(encodedKey))){
				new File(filePath).delete();
				new File(mFilePathEncrypted).renameTo(new File(filePath));
			}else{
				throw new IOException("Could not encrypt  file");
			}
		}catch(Exception e){
			throw sneakyThrow(e);
		}
	}

	//Builds the statements that add the custom fields of each *_cust table, followed by the shared table definitions
	protected String buildSchemaSql(MySqlDatabase  cMysqlDb,String mLn,boolean showAlter){
		// m holds the current ALTER prefix, m2 one field clause and m_ the growing script; the
		// nine blocks below differ only in table names and run in this fixed order.
		String m2,m="",m_="";
		String mPreOut="";
		QueryResult rs2=null;
		m_="";
		
		m="alter ignore table `customers_cust` ";
				// With showAlter false the prefix is written once and every field becomes a
				// comma-joined add clause of one statement; with true each field gets its own full
				// ALTER statement ended by ';' and mLn.
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `customers_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				// BOOL becomes TINYINT(1) NOT NULL DEFAULT 0, THREESTATES becomes TINYINT(1) NOT
				// NULL DEFAULT -1, LIST becomes VARCHAR with the stored length, and any other type
				// passes through unchanged and nullable.
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				// A BOOL field Active gives " add `Active` TINYINT(1)   NOT NULL DEFAULT  0," and
				// a LIST field Tag of length 20 gives " add `Tag` VARCHAR(20)  NULL,"; a blank
				// length drops the parentheses.
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			// The last clause's comma is trimmed before ';'. A table with no field rows still
			// yields its prefix followed by ';'.
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		
			// Same steps for staff fields; each later block repeats them for its own *_cust table
			// and *_cust_fields source.
			m="alter ignore table `staff_cust` ";
			if(!showAlter){
				m_+=m;
			}
		rs2=cMysqlDb.query("SELECT * FROM `staff_cust_fields`");
		while(rs2.next()){
			m2="";
			String fieldName=rs2.getString("FieldName");
			String mDateType=rs2.getString("DataType");
			String mLength=rs2.getString("Length");
			String mDefault="";
			if( mDateType.equalsIgnoreCase("BOOL")  ){
				mDateType="TINYINT";
				mLength="1";
				mDefault=" 0";
			}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
				mDateType="TINYINT";
				mLength="1";
				mDefault=" -1";
			}else if( mDateType.equalsIgnoreCase("LIST")  ){
				mDateType="VARCHAR";
			}
			m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
			if(isNotBlank(mLength)){
				m2+="("+mLength+") ";
			}
			if(isNotBlank(mDefault)){
				m2+="  NOT NULL DEFAULT " +mDefault;
			}else{
				m2+=" NULL" ;
			}
			if(showAlter){
				m2+=";"+ mLn;
			}else{
				m2+=",";
			}
			m_+=m2;
		}
		if(!showAlter){
			m_=removeTrailingChar(m_, ',');
			m_+=";" +mLn;
		}
		m="alter ignore table `invoice_cust` ";
		if(!showAlter){
			m_+=m;
		}
		rs2=cMysqlDb.query("SELECT * FROM `invoice_cust_fields`");
		while(rs2.next()){
			m2="";
			String fieldName=rs2.getString("FieldName");
			String mDateType=rs2.getString("DataType");
			String mLength=rs2.getString("Length");
			String mDefault="";
			if( mDateType.equalsIgnoreCase("BOOL")  ){
				mDateType="TINYINT";
				mLength="1";
				mDefault=" 0";
			}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
				mDateType="TINYINT";
				mLength="1";
				mDefault=" -1";
			}else if( mDateType.equalsIgnoreCase("LIST")  ){
				mDateType="VARCHAR";
			}
			m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
			if(isNotBlank(mLength)){
				m2+="("+mLength+") ";
			}
			if(isNotBlank(mDefault)){
				m2+="  NOT NULL DEFAULT " +mDefault;
			}else{
				m2+=" NULL" ;
			}
			if(showAlter){
				m2+=";"+ mLn;
			}else{
				m2+=",";
			}
			m_+=m2;
		}
		if(!showAlter){
			m_=removeTrailingChar(m_, ',');
			m_+=";" +mLn;
		}
						
		m="alter ignore table `invoicep_cust` ";
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `invoicep_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		
		
		m="alter ignore table `suppliers_cust` ";
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `suppliers_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		
		m="alter ignore table `services_cust` ";
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `services_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		
		m="alter ignore table `products_cust` ";
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `products_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		
		m="alter ignore table `rawmaterials_cust` ";
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `rawmaterials_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		
		m="alter ignore table `porder_b_cust` ";
				if(!showAlter){
					m_+=m;
				}
			rs2=cMysqlDb.query("SELECT * FROM `porder_b_cust_fields`");
			while(rs2.next()){
				m2="";
				String fieldName=rs2.getString("FieldName");
				String mDateType=rs2.getString("DataType");
				String mLength=rs2.getString("Length");
				String mDefault="";
				if( mDateType.equalsIgnoreCase("BOOL")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" 0";
				}else if( mDateType.equalsIgnoreCase("THREESTATES")  ){
					mDateType="TINYINT";
					mLength="1";
					mDefault=" -1";
				}else if( mDateType.equalsIgnoreCase("LIST")  ){
					mDateType="VARCHAR";
				}
				m2=(showAlter?m:"")  + " add `" + fieldName + "` "+mDateType;
				if(isNotBlank(mLength)){
					m2+="("+mLength+") ";
				}
				if(isNotBlank(mDefault)){
					m2+="  NOT NULL DEFAULT " +mDefault;
				}else{
					m2+=" NULL" ;
				}
				if(showAlter){
					m2+=";"+ mLn;
				}else{
					m2+=",";
				}
				m_+=m2;
			}
			if(!showAlter){
				m_=removeTrailingChar(m_, ',');
				m_+=";" +mLn;
			}
		// The per-table ALTER statements come first, followed by the CREATE TABLE IF NOT EXISTS
		// statements for the shared tables, all in one string.
		mPreOut+= m_  + buildCreateTablesSql(cMysqlDb,mLn,showAlter);
		return mPreOut;
	}
	
	// Returns one CREATE TABLE IF NOT EXISTS statement per table named in `shareddatabase`,
	// rebuilt from SHOW COLUMNS of the live table.
	protected String buildCreateTablesSql(MySqlDatabase  cMysqlDb,String mLn,boolean showAlter){
		String mSQL="SELECT `TableName` FROM `shareddatabase`";		
		QueryResult rs = cMysqlDb.query(mSQL);
		StringBuilder  
		    mCreateTables=new StringBuilder(); 
				  
		while(rs.next()){
			// mStart marks where this table's statement begins, so a failure part-way can cut it
			// back off.
			int mStart=mCreateTables.length();
			try{
				String mTbName=rs.getString("TableName");

					mCreateTables.append(" CREATE TABLE IF NOT EXISTS `" + mTbName + "` ("+"`ID` int NOT NULL auto_increment,");			
					 										
					QueryResult rs2=cMysqlDb.query("SHOW COLUMNS FROM `" + mTbName + "`");
					// The first reported column is skipped because the prefix already declares
					// `ID` as the auto_increment key. A table units with ID and Name varchar(50)
					// gives " CREATE TABLE IF NOT EXISTS `units` (`ID` int NOT NULL
					// auto_increment, `Name` varchar(50) NULL,PRIMARY KEY  (`ID`))
					// ENGINE=InnoDB;", keeping only each column's Field and Type.
					rs2.next();//skip the first column
					while(rs2.next()){
						mCreateTables.append(" `" + rs2.getString("Field") + "` " +	     rs2.getString("Type") +" NULL,");	
					}
					 
					mCreateTables.append( "PRIMARY KEY  (`ID`)) ENGINE=InnoDB;" + mLn );
				 
			}catch(Exception e){
				// A table that cannot be read is left out entirely, and the loop moves on to the
				// next name.
				mCreateTables.setLength(mStart);
				System.out.println(e.getMessage());
			}
			
		}
		rs.close();
		return mCreateTables.toString();
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page getClientRes";
	}

	//Rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At each throw sneakyThrow(e) call T is inferred as RuntimeException, so the unchecked
		// cast lets the original checked exception escape undeclared; the return type exists only
		// so callers can write throw and satisfy flow analysis.
		throw (T) thrown;
	}

}
