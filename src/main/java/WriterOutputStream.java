/*
 * Bridges a byte OutputStream onto a Writer by decoding the bytes into text, using the platform
 * default charset when charsetName is null. Array writes decode each call on its own. Single-byte
 * writes collect bytes in a pending buffer, so a character split across calls is written once all
 * of its bytes have arrived. Close also nulls the writer, so it must be the last call.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * OutputStream that decodes written bytes to strings and passes them to a Writer.
 */

public class WriterOutputStream extends OutputStream {

   protected Writer writer;
   protected String charsetName;
   /**
    * Shared buffers for single-byte writes; write(int) is synchronized to keep concurrent single-byte
    * writes from overwriting them.
    */
   private byte[] singleByte = new byte[1];
   private ByteBuffer pending = ByteBuffer.allocate(16);

   public WriterOutputStream(Writer writer) {
      this.writer = writer;
   }

   @Override
   public void close() throws IOException {
      writer.close();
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
      // The pending buffer holds at most 16 undecoded bytes between calls.
      pending.put(singleByte[0]);
      Charset cs = charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
      CharBuffer out = CharBuffer.allocate(32);
      // Flip for reading. Decoding with endOfInput false keeps an incomplete sequence, and compact
      // moves it to the front for the next byte. For example, in UTF-8 the byte 0xC3 writes
      // nothing, then a following 0xA9 writes "é".
      pending.flip();
      cs.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE).decode(pending, out, false);
      pending.compact();
      out.flip();
      writer.write(out.toString());
   }

}
