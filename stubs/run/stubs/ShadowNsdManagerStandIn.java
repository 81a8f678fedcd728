/*
 * Stand-in for the network's service discovery (DNS-SD), which these machines lack and
 * Robolectric's NsdManager does not perform: discovery reports the services registered through
 * NsdManager.registerService in the same process, resolved to this machine.
 */
package stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowNsdManagerStandIn extends ShadowNsdManager {
    private static final List<NsdServiceInfo> registered = new CopyOnWriteArrayList<NsdServiceInfo>();

    @Resetter
    public static void reset() {
        ShadowNsdManager.reset();
        registered.clear();
    }

    @Implementation
    @Override
    protected void registerService(NsdServiceInfo serviceInfo, int protocolType, NsdManager.RegistrationListener listener) {
        super.registerService(serviceInfo, protocolType, listener);
        registered.add(serviceInfo);
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        super.discoverServices(serviceType, protocolType, listener);
        // Each match reaches onServiceFound synchronously, before discoverServices returns, while
        // the platform NsdManager reports found services asynchronously on its own thread or
        // executor.
        for (NsdServiceInfo service : registered) {
            if (service.getServiceType().equals(serviceType)) {
                NsdServiceInfo found = new NsdServiceInfo();
                found.setServiceName(service.getServiceName());
                found.setServiceType(service.getServiceType());
                listener.onServiceFound(found);
            }
        }
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        for (NsdServiceInfo service : registered) {
            // This lookup matches on the service name only and answers on the calling thread,
            // whereas the platform resolves asynchronously.
            if (service.getServiceName().equals(serviceInfo.getServiceName())) {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(service.getServiceName());
                resolved.setServiceType(service.getServiceType());
                resolved.setHost(InetAddress.getLoopbackAddress());
                resolved.setPort(service.getPort());
                listener.onServiceResolved(resolved);
                return;
            }
        }
        listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
    }
}
