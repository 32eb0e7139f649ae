/*
 * Parses one error entry of the SDK config from a streaming JSON reader into public fields that
 * BrivalixSDK.HandleError consults. The constructor consumes exactly one object, so a caller can
 * read an array of entries with one reader. If a key repeats, the last scalar wins, while repeated
 * Data Blobs arrays append.
 */
package co.brivalix.errorhandling;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the config's "Errors", named by the exception's simple class name: whether it is
 * written locally, and whether (with probability logOdds) it is posted with its data blobs.
 */
public class ErrorConfig {
    public String name;
    /**
     * Compared with Math.random() in [0, 1): 0.25 posts about one error in four, and 1 or more
     * posts every error.
     */
    public float logOdds;
    public boolean logRemote;
    public boolean logLocal;
    public List<String> dataBlobs = new ArrayList<>();

    /**
     * Reads exactly one object from the shared reader; unknown keys are skipped. "Log Odds" is a
     * numeric string, "Log Remote" and "Log Local" are "True"/"False" strings.
     */
    public ErrorConfig(JsonReader in) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "Name":
                    name = in.nextString();
                    break;
                case "Log Odds":
                    // A non-numeric string makes parseFloat throw NumberFormatException out of the
                    // constructor; a missing key leaves 0, so that error is never posted.
                    logOdds = Float.parseFloat(in.nextString());
                    break;
                case "Log Remote":
                    logRemote = Boolean.parseBoolean(in.nextString());
                    break;
                case "Log Local":
                    logLocal = Boolean.parseBoolean(in.nextString());
                    break;
                case "Data Blobs":
                    in.beginArray();
                    while (in.hasNext()) {
                        dataBlobs.add(in.nextString());
                    }
                    in.endArray();
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
    }
}
