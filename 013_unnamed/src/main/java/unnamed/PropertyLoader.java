package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads key=value resource files line by line through one shared static stream, so calls must not
 * overlap.
 */
public final class PropertyLoader {
      
    private static InputStream reader;
    private static PropertyLoader instance = null;
    
    private static PropertyLoader getInstance() {
        if(instance == null) 
            instance = new PropertyLoader();
        return instance;        
    }
    
    private void openResource(String path) {
        if(path != null) {
            reader = getClass().getResourceAsStream(path);
        }
    }
    
    /**
     * Returns the value of the first line whose key ends with the given key, or null if none
     * matches.
     */
    public static String readProperty(String path, String key) {
        String data = null;
        PropertyLoader.getInstance().openResource(path);
        ByteArrayOutputStream buffer =  new ByteArrayOutputStream();
        int v = 0;
        try {
            while((v = reader.read()) != -1)
            {
                // A line is only examined when a line ending arrives, so a last line with no
                // trailing newline is never matched.
                if(v != '\n' && v != '\r') buffer.write(v);
                else {
                    byte bufferArray[] = buffer.toByteArray();
                    String tmp = null;
                    // lines holding a '#' are skipped
                    int index = (tmp = new String(bufferArray)).indexOf('#');
                    // Lines holding '#' anywhere are skipped, so values cannot contain '#'.
                    if(index == -1 && (index = tmp.indexOf('=')) != -1) {
                        if(tmp.substring(0,index).endsWith(key)) {
                            return tmp.substring(index + 1, tmp.length());
                        }
                    } 
                    buffer.reset();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }
    
    // reads the values of a property file into an array sized by its "count" entry
    public static synchronized String[] readPropertyArray(String path) {        
        PropertyLoader.getInstance().openResource(path);
        // readProperty consumed the stream up to the count line, so this loop continues right
        // after it; a missing count makes parseInt throw.
        int capacity = Integer.parseInt(readProperty(path,"count"));
        if(capacity == 0) return null;
        int index = 0;
        String data[] = new String[capacity];
        ByteArrayOutputStream buffer =  new ByteArrayOutputStream();
        int v = 0;
        try {            
            // the first line ending read after the "count" entry is skipped if it ends an empty line
            boolean skipFirstLine = false;
            while((v = reader.read()) != -1)
            {
                // With CRLF endings the LF after the count line's CR is the one skipped; with
                // LF-only endings nothing is skipped and the next data line is read normally.
                if(v != '\n' && v != '\r') buffer.write(v);
                else if(!skipFirstLine && buffer.size() == 0) {
                    skipFirstLine = true;
                } else {
                    int index1 = 0;
                    String tmp = null;
                    // Values are taken in file order after "count"; more value lines than count
                    // overflow the array.
                    if((index1 = (tmp = new String(buffer.toByteArray(),"UTF-8")).indexOf('=') ) != -1) {
                        data[index++] = tmp.substring(index1 + 1, tmp.length());                            
                    }
                    buffer.reset();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return data;
    }
}
