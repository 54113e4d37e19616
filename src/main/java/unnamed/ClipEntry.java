package unnamed;

import java.io.Serializable;

/**
 * One clipboard format: its MIME type and its bytes.
 */
public class ClipEntry implements Serializable {
    public String mimeType;
    public byte[] data;
}
