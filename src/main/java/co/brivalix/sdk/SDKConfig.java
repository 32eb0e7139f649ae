/*
 * Turns the SDK's JSON configuration, fetched from the config server or taken from the bundled
 * sample, into one object of settings with defaults. download builds the request URL, using a
 * server override read from a file in the cache directory if one is present, and opens a GET. It
 * then hands a JsonReader over the response to the private constructor. The constructor walks the
 * root object and passes the SDKConfig member to parseSdkSection, which dispatches to the ad,
 * analytics and error parsers, skipping unknown keys at each level. isExpired combines the
 * ValidFor duration with the one-way markLoaded flag.
 */
package co.brivalix.sdk;

import android.util.JsonReader;
import android.util.JsonToken;

import co.brivalix.analytics.Event;
import co.brivalix.analytics.EventConfig;
import co.brivalix.errorhandling.ErrorConfig;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.storage.CacheDirectory;
import co.brivalix.vast.AttributeReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKConfig {
    /**
     * Default server base that buildConfigUrl uses when no override file is present or the file
     * cannot be read.
     */
    private static final String configUrl = "https://config.vrads.example:80/analytics/config/";
    private static final String publisherKey = "";
    private static final String sessionKey = "";
    private static final String secretKey = "";
    private static final String apiKey = "";
    /**
     * Joins server, publisher id and version with no separator added, so the server must end with
     * one: server base/ and id p1 give base/p1?version=0.8.
     */
    private static final String configUrlFormat = "%s%s?version=%s";
    /**
     * Absolute expiry, set only when a ValidFor entry is parsed, as parse time plus the parsed
     * duration; it stays null otherwise, including for createEmpty.
     */
    public Date expiresAt;
    //SDKConfig
        //AdChannel
            private String adUrl;
            private int maxWrapperDepth;
            private boolean sendAdAnalyticsEvents;
        //AnalyticsChannel
            private String analyticsUrl;
            /**
             * Keyed by each EventConfig's name; isEventEnabled treats events missing from this map
             * as enabled.
             */
            private HashMap<String, EventConfig> analyticsEvents = new HashMap<>();
        //Error Channel
            private String errorUrl;
            /**
             * Keyed by each ErrorConfig's name and handed out as-is by getErrorConfigs.
             */
            private HashMap<String, ErrorConfig> errorConfigs = new HashMap<>();
        private String sceneUrl;
        private String extraConfig;
        private boolean loggingEnabled = true;
        private boolean enabled;
        /**
         * These defaults stand when AdChannel omits the matching key, because only parseAdSection
         * overwrites them.
         */
        private float adViewThreshold = 0.75f;
        private boolean notificationAnalytics;
        private float maxBufferingTime = 10.0f;
        private int adPreloadThreshold = 25;
        private String endcardGazeJs = null;

    /**
     * Stays true until markLoaded is called; once it is cleared, isExpired reports the config as
     * expired.
     */
    private boolean initialLoad = true;

    /**
     * Only createEmpty uses this constructor. The parsing constructor leaves adUrl, analyticsUrl,
     * errorUrl and extraConfig unset, so a parsed config without the matching section returns null
     * from their getters where this one returns empty strings.
     */
    private SDKConfig() {
        adUrl = "";
        analyticsUrl = "";
        errorUrl = "";
        extraConfig = "";
    }

    /**
     * Expects the reader at the start of a single root object. Only its SDKConfig member is read,
     * and every other member is consumed with skipValue so the reader stays aligned on the next
     * name. Reader I/O failures become ConfigParseException.
     */
    private SDKConfig(JsonReader in) throws ConfigParseException{
        try {
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "SDKConfig":
                        parseSdkSection(in);
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse root config", e);
        }
    }

    /**
     * Blocks on the network, so on Android it must run off the main thread. Connection and read
     * errors, including error statuses that make getInputStream throw, are rethrown as
     * SDKException.
     */
    public static SDKConfig download(String publisherId) throws SDKException{
        String baseUrl = buildConfigUrl(publisherId);
        InputStream inputStream;
        JsonReader jsonReader;
        try {
            URL url = new URL(baseUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();
            // Checked before getInputStream, which throws on error statuses and would otherwise
            // turn HTTP 412 into the generic download failure.
            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED) {
                throw new InvalidPublisherIdException("Invalid publisher id");
            }
            inputStream = httpURLConnection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            jsonReader = new JsonReader(new InputStreamReader(bufferedInputStream, "UTF-8"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new SDKException("Could not download SDK configuration", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SDKException("Could not download SDK configuration", e);
        }
        // Parsing runs outside the try, so its ConfigParseException is not rewrapped as a download
        // failure. JsonReader reads lazily, so the response body is actually consumed here.
        return new SDKConfig(jsonReader);
    }

    /**
     * Sections may arrive in any order, and each known key updates only its own fields, so a
     * repeated key overwrites the earlier value.
     */
    private void parseSdkSection(JsonReader in) throws ConfigParseException {
        try {
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "ValidFor":
                        // The parsed duration is added to the current clock in milliseconds, so
                        // expiry counts from parse time: a delta of 900000 puts expiresAt 15
                        // minutes after this line runs.
                        long delta = AttributeReader.parseDuration(in.nextString());
                        this.expiresAt = new Date(delta + System.currentTimeMillis());
                        break;
                    case "AdChannel":
                        parseAdSection(in);
                        break;
                    case "EndcardGazeJS":
                        endcardGazeJs = in.nextString();
                        break;
                    case "SceneURL":
                        sceneUrl = in.nextString();
                        break;
                    case "AnalyticsChannel":
                        parseAnalyticsSection(in);
                        break;
                    case "ErrorChannel":
                        parseErrorSection(in);
                        break;
                    // Changes the global log level at once, during parsing, so it stays applied
                    // even if a later key fails to parse.
                    case "LogLevelOverride":
                        int logLevel = in.nextInt();
                        BrivalixSDK.Log.setLogLevel(logLevel);
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse root config", e);
        }
    }

    /**
     * Fills configUrlFormat with the server, the publisher id and the fixed version 0.8. If
     * sdkconfig.cfg exists, its first line replaces the default server. Read errors keep the
     * default, and the reader is closed in finally either way.
     */
    private static String buildConfigUrl(String publisherId) {
        String server = configUrl;
        String version = "0.8";

        // The file name is appended directly to getCacheDirPath, so that path is expected to end
        // in a separator.
        File configFile = new File(CacheDirectory.getCacheDirPath() + "sdkconfig.cfg");
        BrivalixSDK.Log.debug("Checking for cfg at:"+configFile.getAbsolutePath());
        BufferedReader rd = null;
        if (configFile.exists()) {
            try {
                rd = new BufferedReader(new FileReader(configFile.getAbsolutePath()));
                server = rd.readLine();
                BrivalixSDK.Log.info("Using config server override:" + server);
            } catch (FileNotFoundException e) {
                // keep the default server
            } catch (IOException e) {
                // keep the default server
            } finally {
                if(rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
        return String.format(configUrlFormat, server, publisherId, version);
    }

    /**
     * Keys absent from AdChannel leave their fields at the declared defaults, with MaxWrapperDepth
     * falling back to 0. Double values are narrowed to float.
     */
    private void parseAdSection(JsonReader in) throws ConfigParseException {
        try {
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "URL":
                        adUrl = in.nextString();
                        break;
                    case "MaxWrapperDepth":
                        maxWrapperDepth = in.nextInt();
                        break;
                    case "SendAdAnalyticsEvents":
                        sendAdAnalyticsEvents = in.nextBoolean();
                        break;
                    case "AdViewThreshold":
                        adViewThreshold = (float) in.nextDouble();
                        break;
                    case "MaxBufferingTime":
                        maxBufferingTime = (float) in.nextDouble();
                        break;
                    case "AdPreloadThreshold":
                        adPreloadThreshold = in.nextInt();
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse ad section", e);
        }
    }

    private void parseAnalyticsSection(JsonReader in) throws ConfigParseException {
        try {
            in.beginObject();
            while(in.hasNext()) {
                switch (in.nextName()) {
                    case "URL":
                        analyticsUrl = in.nextString();
                        // Removes only this exact substring. The bundled sample URL ends with it,
                        // so the stored URL keeps everything before the query.
                        analyticsUrl = analyticsUrl.replace("?ic=1&ie=0", "");
                        break;
                    case "NotificationAnalytics":
                        notificationAnalytics = in.nextBoolean();
                        break;
                    case "Events":
                        if (in.peek() != JsonToken.NULL) {
                            parseAnalyticsEvents(in);
                        }
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse analytics section", e);
        }
    }

    /**
     * Each EventConfig reads its own element from the shared reader, so it must consume
     * exactly one array element.
     */
    private void parseAnalyticsEvents(JsonReader in) throws ConfigParseException {
        try {
            in.beginArray();
            while (in.hasNext()) {
                EventConfig analyticsEvent = new EventConfig(in);
                // Names are map keys, so a later entry with the same name replaces an earlier one.
                analyticsEvents.put(analyticsEvent.name, analyticsEvent);
            }
            in.endArray();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse analytics section", e);
        }
    }

    private void parseErrorSection(JsonReader in) throws ConfigParseException {
        try {
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                    case "URL":
                        errorUrl = in.nextString();
                        break;
                    case "Errors":
                        if (in.peek() != JsonToken.NULL) {
                            parseErrors(in);
                        }
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse error config", e);
        }
    }

    private void parseErrors(JsonReader in) throws ConfigParseException {
        try {
            in.beginArray();
            while (in.hasNext() ) {
                ErrorConfig errorConfig = new ErrorConfig(in);
                // As with events, a duplicate name keeps only the last entry.
                errorConfigs.put(errorConfig.name, errorConfig);
            }
            in.endArray();
        } catch (IOException e) {
            throw new ConfigParseException("Could not parse analytics section", e);
        }
    }

    /**
     * Runs the bundled JSON through the same constructor as a downloaded config, so its expiry is
     * computed from ValidFor at call time.
     */
    public static SDKConfig loadDefaultSample() throws ConfigParseException {
        ByteArrayInputStream is = new ByteArrayInputStream(SampleConfig.json.getBytes(StandardCharsets.UTF_8));
        InputStreamReader isr = new InputStreamReader(is);
        JsonReader in = new JsonReader(isr);
        return new SDKConfig(in);
    }

    /**
     * Parses the same bundled JSON as loadDefaultSample, so both return equivalent settings.
     */
    public static SDKConfig loadFallbackSample() throws ConfigParseException {
        ByteArrayInputStream is = new ByteArrayInputStream(SampleConfig.json.getBytes(StandardCharsets.UTF_8));
        InputStreamReader isr = new InputStreamReader(is);
        JsonReader in = new JsonReader(isr);
        return new SDKConfig(in);
    }

    /**
     * Returns a config with empty URL strings, default thresholds, no analytics or error entries
     * and a null expiresAt.
     */
    public static SDKConfig createEmpty() {
        return new SDKConfig();
    }

    /**
     * Returns the live internal map, so changes made by the caller are seen by this config.
     */
    public Map<String, ErrorConfig> getErrorConfigs() {
        return errorConfigs;
    }

    /**
     * An event with no entry counts as enabled; only an entry whose enabled flag is false turns it
     * off.
     */
    public boolean isEventEnabled(Event event) {
        EventConfig analyticsEvent = analyticsEvents.get(event.eventName);
        return analyticsEvent == null || analyticsEvent.enabled;
    }

    public String getAdUrl() {
        return adUrl;
    }

    /**
     * Returns null, not an empty list, when the event has no entry, so callers must check for
     * null.
     */
    public List<String> getEventBlobs(Event event) {
        EventConfig analyticsEvent = analyticsEvents.get(event.eventName);
        return analyticsEvent == null ? null : analyticsEvent.dataBlobs;
    }

    public int getMaxWrapperDepth() {
        return maxWrapperDepth;
    }

    public String getSceneUrl() {
        return sceneUrl;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getExtraConfig() {
        return extraConfig;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSendAdAnalyticsEvents() {
        return sendAdAnalyticsEvents;
    }

    public float getAdViewThreshold() {
        return adViewThreshold;
    }

    public boolean isNotificationAnalytics(){return  notificationAnalytics;}

    public float getMaxBufferingTime() { return  maxBufferingTime; };

    public int getAdPreloadThreshold() { return adPreloadThreshold;}

    public String getEndcardGazeJs() {return endcardGazeJs;}

    /**
     * After markLoaded this is true without looking at expiresAt. Before that it is true only once
     * the clock passes expiresAt: a config parsed at time T with a 900000 ms duration stays
     * unexpired until T plus 900000 ms.
     */
    public boolean isExpired() {
        return !initialLoad || (new Date(System.currentTimeMillis())).after(expiresAt);
    }

    /**
     * One-way: no method sets initialLoad back to true, so every later isExpired call returns
     * true.
     */
    public void markLoaded() {
        initialLoad = false;
    }

    /**
     * Thrown by the constructor and every section parser, wrapping the reader's IOException.
     */
    public static class ConfigParseException extends SDKException {
        private static final long serialVersionUID = 971933398990536612L;

        public ConfigParseException(String detailMessage) {
            super(detailMessage);
        }

        public ConfigParseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Thrown by download when the server answers HTTP 412.
     */
    public static class InvalidPublisherIdException extends SDKException {
        private static final long serialVersionUID = 1074258342556685090L;

        public InvalidPublisherIdException(String detailMessage) {
            super(detailMessage);
        }

        public InvalidPublisherIdException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
