package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * All the formats of one clipboard, as SystemClipboard writes them to the payload file.
 */
public class ClipPayload implements Serializable {
    public ArrayList<ClipEntry> entries;
}
