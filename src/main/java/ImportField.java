/**
 * Holds one importable field: key names the target column and its mapping select, label and type
 * are displayed, required shows as YES, and owner is the creating servlet.
 */
public class ImportField{
   public String key=null;
   public String label=null;
   public String type=null;
   public boolean required=false;
    final DataImportServlet owner;
   public ImportField(DataImportServlet owner, String key,String label,String type){
       this.owner = owner;
       this.key=key;
       this.label=label;
       this.type=type;
   }
   public ImportField(DataImportServlet owner, String key,String label,String type, boolean required){
       this.owner = owner;
       this.key=key;
       this.label=label;
       this.type=type;
       this.required=required;
   }
  
}
