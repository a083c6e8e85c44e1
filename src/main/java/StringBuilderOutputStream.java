import java.io.OutputStream;

/**
 * OutputStream that appends each written byte as a char to a StringBuilder.
 */

public class StringBuilderOutputStream extends OutputStream {
 protected StringBuilder target;

 public StringBuilderOutputStream(StringBuilder target) {
   this.target = target;
 }

 @Override
 public void write(int c) {
   // Each byte maps to one char, so multi-byte UTF-8 sequences become separate chars rather than
   // one character.
   target.append((char) c);
 }

}
