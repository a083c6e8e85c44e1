import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * OutputStream that decodes written bytes to strings and passes them to a Writer.
 */

public class WriterOutputStream extends OutputStream {

   protected Writer writer;
   /**
    * Never assigned except to null, so writes always decode with the platform default charset.
    */
   protected String charsetName;
   /**
    * Shared one-byte buffer; write(int) is synchronized to keep concurrent single-byte writes from
    * overwriting it.
    */
   private byte[] singleByte = new byte[1];

   public WriterOutputStream(Writer writer) {
      this.writer = writer;
   }

   @Override
   public void close() throws IOException {
      writer.close();
      // After close, any write or flush throws NullPointerException.
      writer = null;
      charsetName = null;
   }

   @Override
   public void flush() throws IOException {
      writer.flush();
   }

   @Override
   public void write(byte[] b) throws IOException {
      if (charsetName == null) {
         // Each call decodes its bytes separately, so a multi-byte character split across calls is
         // garbled.
         writer.write(new String(b));
      } else {
         writer.write(new String(b,charsetName));
      }
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      if (charsetName == null) {
         writer.write(new String(b, off, len));
      } else {
         writer.write(new String(b, off,len,charsetName));
      }
   }

   @Override
   public synchronized void write(int i) throws IOException {
      singleByte[0] = (byte) i;
      write(singleByte);
   }

}
