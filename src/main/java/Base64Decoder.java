/*
 * Decodes Base64 text into a UTF-8 string and rethrows any failure as it is, without wrapping it.
 */
import org.apache.commons.codec.binary.Base64;

/**
 * Decodes a Base64 encoded string.
 */
public class Base64Decoder {

    public static String decodeBase64String(String base64) {
        try
        {
            return new String(Base64.decodeBase64(base64),"UTF-8");
        } catch (Throwable e) { throw sneakyThrow(e); }
    }
    
    /**
     * The cast to the inferred T lets a checked exception escape with no throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T)t;
    }
}
