/*
 * Keeps a per-row map from column name to the column's value as text, layered over a wrapped
 * result set. The update methods write only into that map and updateRow does nothing, so an
 * updated column reads back its new value while the wrapped row stays untouched. Double, float and
 * string reads fill the map on a miss, but int and long reads only consult it and otherwise go to
 * the wrapper. Each overridden cursor move (beforeFirst, afterLast, first, last, next) empties the
 * map before moving, so cached values belong to one row at a time.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class CachingResultSet extends ResultSetWrapper {
    public void clearCache() {
        valueCache.clear();
    }
    
    @Override
    public void updateDouble(String columnName, double x) {
        // Numbers are kept as Java text, e.g. updateInt("Qty", 5) stores "5", so getDouble("Qty")
        // then returns 5.0.
        valueCache.put(columnName, x+"");
    }
    @Override
    public  void updateFloat(String columnName, float x) {
        valueCache.put(columnName, x+"");
    }
    @Override
    public void updateLong(String columnName, long x)  {
        valueCache.put(columnName, x+"");
    }
    @Override
    public void updateInt(String columnName, int x) {
        valueCache.put(columnName, x+"");
    }
    @Override
    public void updateString(String columnName, String x) {
        valueCache.put(columnName, x);
    }
    /**
     * Updates stay in the cache only: the wrapped row never sees them, and they are dropped at the
     * next cursor move.
     */
    @Override
    public void updateRow() {
        //do nothing
    }
    
    
    @Override
    public double getDoubleCached(String columnName) {
        double result=0.0;
        if(valueCache.containsKey(columnName)){
            result = Double.parseDouble(valueCache.get(columnName));
        }else{
            result = super.getDoubleCached(columnName);
            valueCache.put(columnName,result+"");
        }
        return result;
    }
    
    @Override
    public double getDouble(String columnName) {
        if(valueCache.containsKey(columnName)){
            return Double.parseDouble(valueCache.get(columnName));
        }
        double result = super.getDouble(columnName);
        valueCache.put(columnName,result+"");
        
        return result;
    }

    @Override
    public float getFloatCached(String columnName) {
        float result=0;
        if(valueCache.containsKey(columnName)){
            result = Float.parseFloat(valueCache.get(columnName));
        }else{
            result = super.getFloatCached(columnName);
            valueCache.put(columnName,result+"");
        }
        return result;
    }
    
    @Override
    public float getFloat(String columnName) {
        if(valueCache.containsKey(columnName)){
            return Float.parseFloat(valueCache.get(columnName));
        }
        float result = super.getFloat(columnName);
        valueCache.put(columnName,result+"");
        return result;
    }

    /**
     * A cached value goes through parseDouble and a cast, which truncates toward zero: after
     * updateDouble("Qty", 2.75), getInt returns 2.
     */
    @Override
    public int getInt(String columnName) {
        if(valueCache.containsKey(columnName)){
            // a NULL read first as a string is cached as null: it reads as 0, as the driver reads it
            String cached = valueCache.get(columnName);
            return cached == null ? 0 : (int) Double.parseDouble(cached);
        }
        // not cached: a DOUBLE read later as a double keeps its fraction
        return super.getInt(columnName);
    }

    /**
     * Works like getInt, e.g. a cached "-3.9" gives -3; a miss is read from the wrapper and is not
     * cached.
     */
    @Override
    public long getLong(String columnName) throws SQLException {
        if(valueCache.containsKey(columnName)){
            return (long) Double.parseDouble(valueCache.get(columnName));
        }
        return super.getLong(columnName);
    }

    @Override
    public String getString(String columnName) {
        // Uses containsKey, not a null check, so a column cached as null still counts as a hit and
        // the wrapper is read only once per row.
        if(valueCache.containsKey(columnName)){
            return valueCache.get(columnName);
        }
        String result = super.getString(columnName);
        valueCache.put(columnName,result);
        return result;
    }

    /**
     * Creates a new instance of CachingResultSet
     */
    public CachingResultSet(ResultSet rs) {
        super(rs);
    }

    private final HashMap<String, String> valueCache = new HashMap<>();
    

    @Override
    public void beforeFirst() {
        clearCache();
        super.beforeFirst();
    }
    
    @Override
    public void afterLast() throws SQLException {
        clearCache();
        super.afterLast();
    }

    @Override
    public boolean first(){
        clearCache();
        return super.first();
    }
    
    @Override
    public boolean last() throws SQLException {
        clearCache();
        return super.last();
    }

    @Override
    public boolean next() {
        clearCache();
        return super.next();
    }
}
