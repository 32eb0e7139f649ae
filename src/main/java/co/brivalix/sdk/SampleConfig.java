/*
 * Holds a bundled SDK configuration document as a JSON string. SDKConfig.loadDefaultSample and
 * loadFallbackSample parse it through the same constructor as a downloaded config. Its shape
 * mirrors what the parsers read: a root object whose SDKConfig member holds AdChannel,
 * AnalyticsChannel, ErrorChannel, ValidFor and SceneURL. Keys the parsers do not recognise, such
 * as Use Encryption and Use Compression, are skipped by their default branches. Each Events and
 * Errors entry is one object, read whole by EventConfig or ErrorConfig and keyed in SDKConfig by
 * that object's name.
 */
package co.brivalix.sdk;

/**
 * Has no instance state; SDKConfig reads the static json field directly.
 */
public class SampleConfig {
    /**
     * MaxWrapperDepth is quoted here, so parseAdSection's nextInt relies on Android's JsonReader
     * parsing a numeric string as an int; a non-numeric value would fail the parse. The analytics
     * URL ends in the exact query suffix that parseAnalyticsSection strips. ValidFor goes to
     * AttributeReader.parseDuration, so each load of this sample gets a fresh expiry counted from
     * parse time. GameState appears in blob lists here, and it is the blob name UnityInterface
     * writes game state under.
     */
    public static final String json =
            "{\n" +
            "    \"SDKConfig\": {\n" +
            "        \"AdChannel\": {\n" +
            "            \"URL\": \"http://prod-asfe.vrads.example/service/request-vast.php\",\n" +
            "            \"MaxWrapperDepth\": \"6\", \n" +
            "            \"SendAdAnalyticsEvents\": true\n" +
            "        }, \n" +
            "        \"Use Encryption\": \"False\", \n" +
            "        \"Use Compression\": \"True\", \n" +
            "        \"AnalyticsChannel\": {\n" +
            "            \"URL\": \"https://prod.receiver.vrads.example/analytics/signal/vrads?ic=1&ie=0\", \n" +
            "            \"Events\": [\n" +
            "                {\n" +
            "                    \"Data Blobs\": [], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"AdView\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"AdViewFinished\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"ComfortData\", \n" +
            "                        \"Device\", \n" +
            "                        \"PerformanceData\", \n" +
            "                        \"GameState\"\n" +
            "                    ], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"ComfortWidget\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"ComfortData\", \n" +
            "                        \"HMDRemoval\", \n" +
            "                        \"PerformanceData\"\n" +
            "                    ], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"HMDRemoval\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"Device\"\n" +
            "                    ], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"SessionStart\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"SessionData\"\n" +
            "                    ], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"SessionEnd\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"AdEventData\"\n" +
            "                    ], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"AdEvent\"\n" +
            "                }, \n" +
            "                {\n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"ErrorEventData\", \n" +
            "                        \"GameState\", \n" +
            "                        \"Device\"\n" +
            "                    ], \n" +
            "                    \"Enabled\": \"True\", \n" +
            "                    \"Name\": \"Error\"\n" +
            "                }\n" +
            "            ]\n" +
            "        }, \n" +
            "        \"ValidFor\": \"00:15:00\", \n" +
            "        \"ErrorChannel\": {\n" +
            "            \"URL\": \"error.vrads.example\", \n" +
            "            \"Errors\": [\n" +
            "                {\n" +
            "                    \"Log Odds\": \"0.2\", \n" +
            "                    \"Log Remote\": \"True\", \n" +
            "                    \"Data Blobs\": [\n" +
            "                        \"Blob W\"\n" +
            "                    ], \n" +
            "                    \"Name\": \"Error A\", \n" +
            "                    \"Log Local\": \"False\"\n" +
            "                }\n" +
            "            ]\n" +
            "        }, \n" +
            "        \"SceneURL\": \"http://test.vrads.example/test_export.isf\"\n" +
            "    }\n" +
            "}";
}
