/*
 * Binds to the service and waits on a latch until the connection callback hands over the binder.
 * It then sends one transaction carrying the interface token and reads the id string from the
 * reply. Once the bind has succeeded, the parcels are recycled and the service is unbound on every
 * path.
 */
package co.brivalix.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service, over its binder.
 */
public class AdvertisingIdClient {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * The first user-defined binder transaction code, which the id call uses.
     */
    private static final int GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * How long to wait for the connection before giving up with null.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    public static class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Blocks until the service answers; the connection is reported on the main thread, so calling
     * this there would wait forever and throws IllegalStateException instead. Returns null when
     * the service is not there, does not connect in time or the call fails.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Advertising id requested on the main thread");
        }
        // A one-element array, so the anonymous callback can hand the binder back to this method.
        IBinder[] binder = new IBinder[1];
        CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                // Releases the wait below; the binder is stored first, so it is set by the time
                // await returns true.
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Waits at most 10 seconds; a timeout or a null binder yields null.
            if (!connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) || binder[0] == null) {
                return null;
            }
            // The interface token must come first, as the service's stub checks it before reading
            // anything else.
            data.writeInterfaceToken(DESCRIPTOR);
            binder[0].transact(GET_ID, data, reply, 0);
            // The reply starts with a status header, which must be consumed before the id string
            // can be read.
            reply.readException();
            return new AdInfo(reply.readString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (RemoteException e) {
            return null;
        } finally {
            reply.recycle();
            data.recycle();
            context.unbindService(connection);
        }
    }
}
