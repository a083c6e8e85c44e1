/*
 * Maps a java.util.logging level name to its Level constant, falling back to a default supplied by
 * the caller.
 */
import java.util.logging.Level;

public class LogLevelParser {
    /**
     * Matching is exact and case-sensitive, so "fine" or a padded name returns defLevel. A null
     * name also yields defLevel, because equals is called on the literal rather than on name.
     */
    public static Level parseLevel(String name, Level defLevel)
    {
        // Seeding with the default means only a listed name overrides it; for example,
        // parseLevel("DEBUG", Level.INFO) returns INFO.
        Level level = defLevel;
        if("ALL".equals(name))            
        {                   
            level = Level.ALL;
        }
        else
        if("CONFIG".equals(name))            
        {                   
            level = Level.CONFIG;
        }
        else
        if("FINE".equals(name))            
        {                   
            level = Level.FINE;
        }
        else
        if("FINER".equals(name))            
        {
            level = Level.FINER;
        }
        else
        if("FINEST".equals(name))            
        {                   
            level = Level.FINEST;
        }
        else
        if("INFO".equals(name))            
        {                   
            level = Level.INFO;
        }
        else
        if("OFF".equals(name))            
        {                   
            level = Level.OFF;
        }
        else
        if("SEVERE".equals(name))            
        {                   
            level = Level.SEVERE;
        }                
        else
        if("WARNING".equals(name))            
        {                   
            level = Level.WARNING;
        }
        return level;
    }   
}
