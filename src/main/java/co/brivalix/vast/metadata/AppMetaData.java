/*
 * Holds app-promotion details read from the children of an AppMetaData element: description, name,
 * app id, store and an optional Notification. getUri combines store and appId into a launch Uri.
 * getType returns ELEMENT_NAME, which VastAdTracker.getCreativeByType matches against to find this
 * element.
 */
package co.brivalix.vast.metadata;

import android.net.Uri;

import co.brivalix.vast.elements.NamedElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppMetaData extends NamedElement {
    public static final String ELEMENT_NAME = "AppMetaData";
    public String description;
    public String name;
    public String appId;
    public Notification notification;
    public Store store;

    public AppMetaData(){

    }

    public AppMetaData(Node creativeElement){
        NodeList nodes = creativeElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Unknown children are skipped. A repeated child overwrites the earlier value, and a
            // missing one leaves its field null.
            switch (n.getNodeName()) {
                case "Description":
                    description = n.getTextContent().trim();
                    break;
                case "Name":
                    name = n.getTextContent().trim();
                    break;
                case "AppID":
                    appId = n.getTextContent().trim();
                    break;
                case "Store":
                    // Store.fromString gives null for a name it does not recognise.
                    store = Store.fromString(n.getTextContent().trim());
                    break;
                case Notification.ELEMENT_NAME:
                    notification = new Notification(n);
                    break;
            }
        }
    }

    private Uri getMarketUri(){
        return Uri.parse("market://details?id=" + appId);
    }

    private Uri getOculusStoreUri(){
        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("oculus.store")
                .authority("link")
                .appendPath("products")
                .appendQueryParameter("item_id", appId)
                .appendQueryParameter("back_finishes", "false")
                .build();
    }

    public Uri getUri(){
        Uri uri = null;
        switch(store){
            case Cardboard:
                uri = getMarketUri();
                break;
            case HttpLink:
                // For HttpLink, appId is used as the complete URL.
                uri = Uri.parse(appId);
                break;
            case Oculus:
                uri = getOculusStoreUri();
                break;
        }

        return uri;
    }

    @Override
    public String getType() {
        // The lookup key that getCreativeByType compares against.
        return ELEMENT_NAME;
    }
}
