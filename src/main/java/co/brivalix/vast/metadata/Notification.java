/*
 * Parses a Notification element's Title, Text and Image. When an image is given, it resolves the
 * icon: a value with no ":" loads the bundled DefaultIcon.png at once, and an http or https URL is
 * downloaded and decoded on a background thread. icon is volatile so that a write from that thread
 * is visible to other threads calling hasIcon, which can stay false until the download finishes.
 */
package co.brivalix.vast.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.BrivalixSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Notification {
    public static final String ELEMENT_NAME = "Notification";
    public String title;
    public String text;
    public String imageUrl;
    public volatile Bitmap icon = null;

    public Notification(){

    }

    public Notification(Node creativeElement){
        NodeList nodes = creativeElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            switch (n.getNodeName()) {
                case "Title":
                    title = n.getTextContent().trim();
                    break;
                case "Text":
                    text = n.getTextContent().trim();
                    break;
                case "Image":
                    imageUrl = n.getTextContent().trim();
                    break;
            }
        }

        if(imageUrl != null) {
            // Resolution starts inside the constructor, so a download begins as soon as the
            // element is parsed.
            resolveImage();
        }
    }

    private void loadIconAsync(){
        // A new thread starts on each call and no handle to it is kept, so callers can only poll
        // hasIcon.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imageUrl);
                    URLConnection connection = url.openConnection();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    InputStream is = connection.getInputStream();

                    final int BUFFER_LEN = 512;
                    byte[] buffer = new byte[BUFFER_LEN];
                    int n = 0;
                    // Copies the stream in 512-byte chunks until read returns -1 at end of stream.
                    while ((n = is.read(buffer)) != -1) {
                        bo.write(buffer, 0, n);
                    }

                    byte[] b = bo.toByteArray();
                    // BitmapFactory returns null for bytes it cannot decode, which leaves icon
                    // null with no default.
                    icon = BitmapFactory.decodeByteArray(b, 0, b.length);
                } catch (IOException e) {
                    // On a network or read failure, the error is reported and the bundled default
                    // icon is used instead.
                    BrivalixSDK.HandleError(new SDKException("Error loading image:" + imageUrl + " for notification", e));
                    icon = loadDefaultIcon();
                }
            }
        }).start();
    }

    private Bitmap loadDefaultIcon(){
        Bitmap icon = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        InputStream is = null;
        try {
            is = BrivalixSDK.GetAppContext().getAssets().open("DefaultIcon.png");
            icon = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            // If the asset cannot be opened, the error is reported and null is returned.
            BrivalixSDK.HandleError(new SDKException("Error loading default image for notification", e));
        }

        return icon;
    }

    public boolean hasIcon() {
        return icon != null;
    }

    public void resolveImage() {
        String[] urlComponents = this.imageUrl.split(":");
        if (urlComponents.length < 2) {
            this.icon = loadDefaultIcon();
            return;
        }

        // Lower-casing lets "HTTPS" match the same case as "https".
        switch (urlComponents[0].toLowerCase()) {
            case "http":
            case "https":
                loadIconAsync();
                break;

            case "sdkresource":
            default:
                break;
        }
    }

}
