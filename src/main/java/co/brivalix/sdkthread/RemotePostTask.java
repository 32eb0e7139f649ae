/*
 * Sends a byte body to a URL as an HTTP POST when run, reads the response text, and reports
 * failures to an optional callback. The constructors only store the URL, the body (UTF-8 encoded
 * when given as a String) and the callback. All network work happens in run. The callback is
 * invoked only from the error paths, with the URL, an error label and the body turned back into
 * text.
 */
package co.brivalix.sdkthread;

import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes a POST request to a remote server.
 */
public class RemotePostTask implements SDKThreadCommand, Runnable {
    private String url;
    private byte[] body;
    /**
     * May be null, in which case notifyCallback does nothing.
     */
    private ResultCallback callback;

    public RemotePostTask(String url, String postBody) {
        this.url = url;
        this.body = postBody.getBytes(StandardCharsets.UTF_8);
        this.callback = null;
    }

    public RemotePostTask(String url, String postBody, ResultCallback callback) {
        this.url = url;
        this.body = postBody.getBytes(StandardCharsets.UTF_8);
        this.callback = callback;
    }

    public RemotePostTask(String url, byte[] postBody) {
        this.url = url;
        this.body = postBody;
        this.callback = null;
    }

    public RemotePostTask(String url, byte[] postBody, ResultCallback callback) {
        this.url = url;
        this.body = postBody;
        this.callback = callback;
    }

    /**
     * Passes the URL, the error label and the body converted back to a String using the platform
     * default charset.
     */
    private void notifyCallback(String error) {
        if (this.callback != null) {
            callback.onResult(
                this.url,
                error,
                new String(this.body)
            );
        }
    }

    @Override
    public void run() {
        BrivalixSDK.Log.info("Executing remote POST");
        BrivalixSDK.Log.info("URL:" + url);
        URL endpoint;
        HttpURLConnection connection;
        OutputStream os;
        InputStream is;
        BufferedReader responseReader;
        StringBuffer responseBuffer = new StringBuffer();
        String line;
        int bodyLength = body.length;

        try {
            endpoint = new URL(url);
            connection = (HttpURLConnection) endpoint.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Content-Length comes from the byte length, not the character count, so a UTF-8 body
            // with multi-byte characters still reports its exact size.
            connection.setRequestProperty( "Content-Type", "application/octet-stream");
            connection.setRequestProperty( "Content-Length", Integer.toString(bodyLength));


            // write out the entire payload
            os = connection.getOutputStream();
            os.write(body);
            os.flush();
            os.close();


            // get the response
            is = connection.getInputStream();
            responseReader = new BufferedReader(new InputStreamReader(is));

            // Each line is appended followed by a carriage return, because readLine strips the
            // line terminator.
            while((line = responseReader.readLine()) != null) {
                responseBuffer.append(line);
                responseBuffer.append('\r');
            }

            responseReader.close();

            connection.disconnect();
        } catch (MalformedURLException e) {
            notifyCallback("InvalidURL");
        } catch (IOException e) {
            notifyCallback("Unable to open connection");
        } catch (Throwable e) {
        }

        BrivalixSDK.Log.info("remote post done");
    }
}
