/*
 * The stores an AppMetaData can point to; fromString maps a name to one, ignoring case, and gives
 * null for anything else.
 */
package co.brivalix.vast.metadata;

public enum Store{
    Oculus,
    Cardboard,
    HttpLink;

    public static Store fromString(String storeName){
        Store store = null;
        switch(storeName.toLowerCase()){
            case "oculus":
                store = Oculus;
                break;
            case "cardboard":
                store = Cardboard;
                break;
            case "http":
                store = HttpLink;
                break;
        }

        return store;
    }
}
