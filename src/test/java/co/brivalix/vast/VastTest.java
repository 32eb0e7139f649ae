/*
 * Checks VAST handling: parsing an inline ad with its linear creative and extension elements,
 * fetching from the config's ad URL, and the tracker's pings and analytics reports as playback
 * advances. It also covers media type preference, app metadata links, notification icons and
 * parser error codes. X is one sample ad whose {base} placeholders become the local service's URL,
 * so that pings land there. at builds an AdEvent for a 20 s ad at a given millisecond, which is
 * how tests move the tracker forward. count, index and bill search the service's recorded
 * requests.
 */
package co.brivalix.vast;

import static org.junit.Assert.*;

import adservice.AdService;
import co.brivalix.Fixture;
import co.brivalix.ads.AdEvent;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.creatives.LinearCreative;
import co.brivalix.vast.elements.*;
import co.brivalix.vast.metadata.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class VastTest {
    /**
     * Skip offset 5 s of a 20 s ad. It has six trackers, including a progress tracker at 12 s, and
     * two media files. The extension holds a billable event at 50%, an endcard, a scene link, two
     * buttons (the second with a non-numeric x) and app metadata.
     */
    static final String X = "<VAST version='3.0'><Ad id='a1' sequence='2'><InLine><Impression>{base}/imp</Impression>"
            + "<Creatives><Creative><Linear skipoffset='00:00:05'><Duration>00:00:20</Duration><TrackingEvents>"
            + "<Tracking event='creativeView'>{base}/cv</Tracking><Tracking event='start'>{base}/start</Tracking>"
            + "<Tracking event='firstQuartile'>{base}/q1</Tracking><Tracking event='progress' offset='00:00:12'>{base}/p12</Tracking>"
            + "<Tracking event='skip'>{base}/skip</Tracking><Tracking event='complete'>{base}/done</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile type='video/webm'>w</MediaFile><MediaFile type='video/mp4'>m</MediaFile></MediaFiles>"
            + "</Linear></Creative></Creatives><Extensions><Extension>"
            + "<BillableEvent><URL>{base}/bill</URL><OccursAt>50%</OccursAt><BillingData><ic>1</ic><ie>0</ie><data>d</data><iv>v</iv></BillingData></BillableEvent>"
            + "<BrivalixEndcard duration='3'><URL>e</URL></BrivalixEndcard><BrivalixScene name='s'>{base}/s.isf</BrivalixScene>"
            + "<SkipButton offset='4'><Position x='1' y='2' width='3' height='4'/></SkipButton><LikeButton><Position x='z'/></LikeButton>"
            + "<AppMetaData><AppID>i</AppID><Store>oculus</Store><Notification><Title>t</Title></Notification></AppMetaData>"
            + "</Extension></Extensions></InLine></Ad></VAST>";

    static Document doc(String xml) throws Exception {
        // Single quotes become double quotes, so the Java strings need no escaping.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.replace('\'', '"').getBytes()));
    }

    static AdUnit ad(String xml, String base) throws Exception {
        // Placeholders are filled in before parsing, so tracker, billing and scene URLs point at
        // base.
        return (AdUnit) VastParser.parse(doc(xml.replace("{base}", base)));
    }

    static AdService sdk() throws Exception {
        AdService service = Fixture.service();
        Fixture.start();
        return service;
    }

    static int count(AdService s, String path) {
        return (int) s.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Returns the index of the first request whose body contains text, or -1, so callers can
     * compare the order in which two reports arrived.
     */
    static int index(AdService s, String text) {
        List<AdService.Request> all = s.requests();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).text().contains(text))
                return i;
        return -1;
    }

    static String billQuery(AdService s) {
        Fixture.waitFor(() -> bill(s) != null);
        return bill(s);
    }

    static String bill(AdService s) {
        // The billable report is the /analytics request that carries a query string; the method
        // returns null until it has arrived, which billQuery polls on.
        return s.requests().stream().filter(r -> r.path.equals("/analytics") && r.query != null)
                .map(r -> r.query).findFirst().orElse(null);
    }

    static AdEvent at(int ms) {
        AdEvent e = new AdEvent();
        // Every event uses 20000 ms, matching the 00:00:20 duration in X.
        e.duration = 20000;
        e.position = ms;
        return e;
    }

    @Test
    public void parsesInLineAd() throws Exception {
        AdUnit ad = ad(X, "h");
        LinearCreative c = (LinearCreative) ad.getCreative();
        assertEquals("a1", ad.id);
        assertEquals(2, ad.sequence);
        assertEquals(20, c.durationSeconds);
        assertEquals(5, c.skipOffsetSeconds);
        assertEquals(2, c.mediaFiles.size());
        assertEquals(6, c.trackers.size());
        assertEquals(2, c.immediateTrackers.size());
        // A percentage skip offset is taken of the 20 s duration: 30% gives 6 s.
        assertEquals(6, ((LinearCreative) ad(X.replace("00:00:05", "30%"), "h").getCreative()).skipOffsetSeconds);
        List<String> types = new ArrayList<>();
        ad.elements.forEach(el -> types.add(el.getType()));
        // Extension elements keep their document order.
        assertEquals(List.of("BillableEvent", "BrivalixEndcard", "BrivalixScene", "SkipButton", "LikeButton", "AppMetaData"), types);
        // OccursAt 50% is stored as the fraction 0.5.
        assertEquals(0.5f, ((BillableEvent) ad.elements.get(0)).offsetPercent, 0);
        assertEquals(3f, ((BrivalixEndcard) ad.elements.get(1)).duration, 0);
        assertEquals("h/s.isf", ((BrivalixScene) ad.elements.get(2)).content);
        assertEquals(4, ((Button) ad.elements.get(3)).position.height);
        AppMetaData meta = (AppMetaData) ad.elements.get(5);
        assertEquals(Store.Oculus, meta.store);
        assertEquals("t", meta.notification.title);
    }

    @Test
    public void fetchesFromConfigAdUrl() throws Exception {
        AdService s = Fixture.service();
        s.answer("/vast", 200, X);
        Fixture.start();
        // The config's ad URL leads to the service's /vast path, which answers with X.
        VastAd ad = VASTRequest.fetch(BrivalixSDK.GetCurrentConfiguration().getAdUrl());
        assertEquals("a1", ad.id);
    }

    @Test
    public void trackerPingsAndReports() throws Exception {
        AdService s = sdk();
        VastAdTracker t = new VastAdTracker(ad(X, s.baseUrl()), new ArrayList<>());
        t.trackAd(at(0));
        t.trackStart(at(0));
        // At 10000 of 20000 ms the ad is half watched, past firstQuartile and the 50% billable
        // point but short of the 12 s progress.
        t.trackAdViewed(at(10000));
        t.trackSkip(at(10000));
        t.trackComplete(at(20000));
        for (String p : new String[]{"/imp", "/cv", "/start", "/q1", "/bill", "/skip", "/done"})
            Fixture.request(s, p);
        Fixture.waitFor(() -> index(s, "\"Event\":\"complete\"") >= 0);
        // Analytics reports name the tracker event in Event, and creativeView is reported earlier
        // than start.
        assertTrue(index(s, "\"Event\":\"creativeView\"") < index(s, "\"Event\":\"start\""));
        // Billing data children become query parameters in document order: ic, ie, data, iv.
        assertEquals("ic=1&ie=0&data=d&iv=v", billQuery(s));
        assertEquals(0, count(s, "/p12"));
        t.trackAdViewed(at(12000));
        // A later view at 12000 ms finally sends the progress ping that was still missing at 10 s.
        Fixture.request(s, "/p12");
    }

    @Test
    public void prefersMp4Then3gpThenWebm() throws Exception {
        LinearCreative c = (LinearCreative) ad(X, "h").getCreative();
        // mp4 wins over the webm file listed before it.
        assertEquals("m", c.getMediaUrl());
        assertEquals("video/mp4", c.getMediaType());
        String threeGp = X.replace("video/mp4", "video/3gp");
        assertEquals("video/3gp", ((LinearCreative) ad(threeGp, "h").getCreative()).getMediaType());
        // With every file turned into ogg, none is preferred, so getMediaUrl throws.
        LinearCreative none = (LinearCreative) ad(threeGp.replaceAll("video/\\w+", "video/ogg"), "h").getCreative();
        assertThrows(VASTException.class, none::getMediaUrl);
    }

    @Test
    public void appMetaDataUrisAndNotificationIcons() throws Exception {
        AdService s = sdk();
        // Serves a real PNG from the app's assets, so the icon download can succeed.
        s.answer("/i.png", 200, BrivalixSDK.GetAppContext().getAssets().open("DefaultIcon.png").readAllBytes());
        // Each store builds its own URI from AppID, and the store name matches regardless of case
        // (X uses lower case). For http the AppID itself is the URI.
        assertEquals("oculus.store://link/products?item_id=i&back_finishes=false", meta("i", "Oculus").getUri().toString());
        assertEquals("market://details?id=i", meta("i", "cardboard").getUri().toString());
        assertEquals("http://h/i", meta("http://h/i", "http").getUri().toString());
        assertTrue(note("icon").hasIcon());
        Notification n = note(s.baseUrl() + "/i.png");
        // An image URL is downloaded in the background, so hasIcon is false right after
        // construction and becomes true once the download finishes; the bare value "icon" counts
        // as an icon at once.
        assertFalse(n.hasIcon());
        Fixture.waitFor(n::hasIcon);
    }

    static AppMetaData meta(String id, String store) throws Exception {
        return new AppMetaData(doc("<AppMetaData><AppID>" + id + "</AppID><Store>" + store + "</Store></AppMetaData>").getDocumentElement());
    }

    static Notification note(String image) throws Exception {
        Node n = doc("<Notification><Image>" + image + "</Image></Notification>").getDocumentElement();
        return new Notification(n);
    }

    @Test
    public void rules() throws Exception {
        // The LikeButton's Position has a non-numeric x, so the button gets a null position
        // instead of failing the parse.
        assertNull(((Button) ad(X, "h").elements.get(4)).position);

        AdService s = sdk();
        // OccursAt 8 without a % sign is read as 8 seconds: nothing is billed at 7000 ms, and
        // billing follows once a view passes 8 s.
        VastAdTracker t = new VastAdTracker(ad(X.replace("50%", "8"), s.baseUrl()), new ArrayList<>());
        t.trackAd(at(0));
        t.trackStart(at(0));
        t.trackAdViewed(at(7000));
        assertFalse(t.getBillableEvent().isFired());
        t.trackAdViewed(at(9000));
        // Repeating trackAd, trackStart and trackAdViewed at the same point, then passing 12 s
        // twice, must not repeat any ping: each path is counted once.
        t.trackAd(at(9000));
        t.trackStart(at(9000));
        t.trackAdViewed(at(9000));
        t.trackAdViewed(at(12000));
        t.trackAdViewed(at(13000));
        Fixture.request(s, "/p12");
        billQuery(s);
        // The pause gives any repeated pings time to arrive before they are counted.
        Thread.sleep(200);
        for (String p : new String[]{"/imp", "/start", "/q1", "/bill", "/p12"})
            assertEquals(p, 1, count(s, p));

        // Version 4.0 yields code 102, a root that isn't VAST 101, and an ad holding a Wrapper
        // 303.
        assertEquals(102, code(doc("<VAST version='4.0'/>")));
        assertEquals(101, code(doc("<X/>")));
        assertEquals(303, code(doc("<VAST version='3'><Ad><Wrapper/></Ad></VAST>")));
        // Fetching a path the service has no answer for throws VASTException.
        assertThrows(VASTException.class, () -> VASTRequest.fetch(s.baseUrl() + "/none"));
    }

    static int code(Document d) {
        // Returns the code of the VASTException that parse throws; the test fails if parse does
        // not throw.
        return assertThrows(VASTException.class, () -> VastParser.parse(d)).getCode();
    }
}
