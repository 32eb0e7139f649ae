/*
 * Downloads a VAST document over HTTP, parses it with the default DOM builder and hands the
 * Document to VastParser for conversion into an ad. Network, parser-setup and XML errors are all
 * folded into one VASTException that names the URL. Whatever VastParser throws passes through
 * unchanged.
 */
package co.brivalix.vast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Fetches a VAST document and parses it into its ad.
 */
public class VASTRequest {
    /**
     * A request that reached the service but gave no usable ad; the code is the VAST error code.
     */
    public static class RequestError extends VASTException {
        private static final long serialVersionUID = 1L;

        public RequestError(String message, int code) {
            // A RequestError always has a null cause and carries only a message and a code.
            super(message, null, code);
        }
    }

    /**
     * Blocks on the network, so call it off the main thread. A failing request (an HTTP error
     * status included) or a document that is not XML throws VASTException.
     */
    public static VastAd fetch(String url) throws VASTException {
        Document doc;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // For HTTP error statuses, HttpURLConnection throws an IOException from
            // getInputStream, which the catch below wraps.
            try (InputStream in = connection.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                // The stream is closed first by try-with-resources, and then the connection is
                // released, whether parsing succeeded or failed.
                connection.disconnect();
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // The original exception is kept as the cause, so the underlying reason stays
            // available.
            throw new VASTException("Could not load VAST document from " + url, e);
        }
        return VastParser.parse(doc);
    }
}
