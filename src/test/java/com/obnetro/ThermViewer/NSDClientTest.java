/*
 * Checks end to end that NSDClient discovers and resolves services through Robolectric's
 * NsdManager. The test registers two services of type _thermviewer._tcp. on port 5353 and starts
 * the client. It then advances the main looper by four seconds and expects one callback per
 * service, in registration order, each carrying the loopback address and the port. The client is
 * stopped at the end so discovery does not outlive the test.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.obnetro.ThermViewer.nsd.NSDClient;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSDClientTest {
    @Test
    public void eachThermViewerServiceOnTheNetworkReachesTheCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NsdManager manager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        // Each service is registered on the same manager the client later reads; the listener
        // methods are empty because only discovery is under test.
        for (String name : new String[]{"Camera room", "Lab"}) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(name);
            info.setServiceType("_thermviewer._tcp.");
            info.setPort(5353);
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, new NsdManager.RegistrationListener() {
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
                public void onServiceRegistered(NsdServiceInfo serviceInfo) { }
                public void onServiceUnregistered(NsdServiceInfo serviceInfo) { }
            });
        }
        // A copy-on-write list lets the callback append from whichever thread delivers it while
        // the test reads the list afterwards.
        List<String> found = new CopyOnWriteArrayList<String>();
        NSDClient client = new NSDClient(activity, (name, host, port) -> found.add(name + " " + host.getHostAddress() + " " + port));
        client.startNSDClient();
        // Nothing is expected in found until the paused main looper is advanced; four seconds of
        // simulated time covers discovering and resolving both services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("Camera room 127.0.0.1 5353", "Lab 127.0.0.1 5353"), found);
        client.stopNSDServer();
    }
}
