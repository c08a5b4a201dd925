/*
 * Builds a 63-entry string table from a text stream: load reads it line by line through readLine,
 * turns each line's numbers into bytes and decodes them, and getString later serves entries by
 * index.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class StringTableLoader{
    private String[] strings;

    // Each line of the text stream holds the comma-separated byte values of one UTF-8 string.
    public final boolean load(InputStream unusedStream, InputStream textStream, int ignoredFirst, int ignoredSecond){
        boolean ok = true;
        InputStreamReader reader = new InputStreamReader(textStream);
        // Holds one line's characters; readLine writes into it without bounds checks, so a line
        // must stay within 1200 characters.
        char[] lineBuffer = new char[1200];
        // At most 600 byte values per line.
        byte[] byteBuffer = new byte[600];
        this.strings = new String[63];
        try{
            int row = 0;
            while(row < 63){
                int comma;
                String field;
                boolean lastField;
                String line = StringTableLoader.readLine(reader, lineBuffer);
                // A blank line or end of stream leaves this slot null; reading continues, so every
                // row after end of stream is null too.
                if(line != null){
                    int fieldStart = -1;
                    lastField = false;
                    int count = 0;
                    // fieldStart starts at -1 and after the first field jumps to the next comma.
                    // For "72,105": field "72", then fieldStart becomes 2, no further comma is
                    // found, and "105" is the last field.
                    while(!lastField){
                        if(count > 0)
                            fieldStart = line.indexOf(',', fieldStart + 1);
                        if((comma = line.indexOf(',', fieldStart + 1)) == -1){
                            field = line.substring(fieldStart + 1, line.length());
                            lastField = true;
                        } else {
                            field = line.substring(fieldStart + 1, comma);
                        }
                        // parseByte accepts -128 to 127, so UTF-8 bytes above 127 must be written
                        // as negatives; a NumberFormatException is not an IOException and escapes
                        // load after the reader is closed.
                        byteBuffer[count++] = Byte.parseByte(field);
                    }
                    byte[] bytes = new byte[count];
                    System.arraycopy(byteBuffer, 0, bytes, 0, count);
                    // An unsupported encoding throws UnsupportedEncodingException, an IOException,
                    // so load returns false.
                    this.strings[row] = new String(bytes, "UTF-8");
                } else {
                    this.strings[row] = null;
                }
                ++row;
            }
        }catch(IOException ioException){
            ok = false;
        }finally{
            try{
                reader.close();
            }catch(Exception ignored){
            }
        }
        return ok;
    }

    private static String readLine(Reader reader, char[] buffer){
        String line = null;
        try{
            int read;
            boolean reading = true;
            int length = 0;
            while(reading){
                // A newline or end of stream ends the line; -1 is the end-of-stream value.
                if((read = reader.read()) == '\n' || read == -1){
                    reading = false;
                    continue;
                }
                if(read == '\r')
                    continue;
                buffer[length++] = (char)read;
            }
            // Returns null rather than an empty string, which load treats the same as end of
            // stream.
            if(length != 0)
                line = new String(buffer, 0, length);
        }catch(Exception ignored){
        }
        return line;
    }

    public final String getString(int index){
        String out = null;
        // Out-of-range indexes and missing rows both give null.
        if(index >= 0 && index < this.strings.length)
            out = this.strings[index];
        return out;
    }
}
