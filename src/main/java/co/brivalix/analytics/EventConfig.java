/*
 * Parses one event entry of the SDK config from a streaming JSON reader into public fields that
 * the analytics code reads. The constructor consumes exactly one object and leaves the reader just
 * past it, so a caller can loop over an array of entries with the same reader.
 */
package co.brivalix.analytics;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the config's "Events": whether the event is sent and which data blobs its report
 * holds.
 */
public class EventConfig {
    public String name;
    public boolean enabled;
    public List<String> dataBlobs = new ArrayList<>();

    /**
     * Reads exactly one object from the shared reader; unknown keys are skipped. "Enabled" is a
     * "True"/"False" string.
     */
    public EventConfig(JsonReader in) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "Name":
                    name = in.nextString();
                    break;
                case "Enabled":
                    // parseBoolean ignores case, so "True" and "true" give true; any other text,
                    // or a missing key, leaves false.
                    enabled = Boolean.parseBoolean(in.nextString());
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
