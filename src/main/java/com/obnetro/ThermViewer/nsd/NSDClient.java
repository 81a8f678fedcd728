/*
 * Finds network services of one DNS-SD type through Android's NsdManager and reports the host and
 * port of each one it resolves. startNSDClient starts discovery, and each matching service found
 * is added to a list and restarts a 3-second timer on the Handler, so resolving begins only after
 * finds stop arriving. Resolving then walks the list in order: each MSG_RESOLVER resolves the
 * entry at mIndex, and the resolve listener, on success or failure, sends the next MSG_RESOLVER.
 * Each success shows a toast and calls Callback.onServerFound. stopNSDServer relies on
 * startNSDClient having set the manager and listener.
 */
package com.obnetro.ThermViewer.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.ArrayList;

public class NSDClient {
    public static final String TAG = "NSDClient";

    private final String NSD_SERVER_TYPE = "_thermviewer._tcp.";
    /**
     * Holds every matching service found, in discovery order; no code in this class removes
     * entries, not even onServiceLost.
     */
    private ArrayList<NsdServiceInfo> mNsdServiceInfoList0 = new ArrayList<NsdServiceInfo>();
    private ArrayList<NsdServiceInfo> mNsdServiceInfoList = new ArrayList<NsdServiceInfo>();
    private ArrayList<String> mServiceHostAddressList = new ArrayList<String>();
    private ArrayList<String> mServiceHostAddressAndNameList = new ArrayList<String>();
    /**
     * Index into mNsdServiceInfoList0 of the next service to resolve; each find resets it to 0.
     */
    private int mIndex = 0;
    private final int MSG_RESOLVER = 10;

    private Context mContext;
    private Callback mCallback;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the NSDClient, and the timed resolve chain runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RESOLVER:
                    // Each MSG_RESOLVER resolves the entry at mIndex, then advances mIndex even
                    // when it is already past the end. The resolve listener sends the next one.
                    if (mIndex < mNsdServiceInfoList0.size()) {
                        mNsdManager.resolveService(mNsdServiceInfoList0.get(mIndex), mResolverListener);
                    }
                    mIndex++;
                    break;
                default:
                    break;
            }
        }
    };
    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.ResolveListener mResolverListener;
    private boolean mStateServiceDiscoverying = false;

    public NSDClient(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void startNSDClient() {
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        initializeDiscoveryListener();
        mNsdManager.discoverServices(NSD_SERVER_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        // The resolve listener is assigned after discoverServices; it is first used only by the
        // delayed MSG_RESOLVER, which runs 3 seconds after a find.
        initializeResolveListener();
    }

    //创建DiscoveryListener
    private void initializeDiscoveryListener() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            // What to do when a service discovery is initiated.
            // 开始发现一个服务
            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            /*
            找到一个服务。这个方法是在发现服务时自动调用的。
            */
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Only services whose reported type equals NSD_SERVER_TYPE exactly, trailing dot
                // included, are queued.
                if (serviceInfo.getServiceType().equals(NSD_SERVER_TYPE)) {
                    mNsdServiceInfoList0.add(serviceInfo);
                    if (mNsdServiceInfoList0.size() > 0) {
                        // Resetting to 0 means the pass started by this find begins again at the
                        // first entry, so services resolved earlier are resolved and reported
                        // again.
                        mIndex = 0;
                        mHandler.removeMessages(MSG_RESOLVER);
                        mHandler.sendEmptyMessageDelayed(MSG_RESOLVER, 3000); //延迟解析，每发现一个服务重新计时
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "onServiceLost: serviceInfo=" + serviceInfo);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // The manager has already dropped this listener, so there is nothing to stop.
                Log.e(TAG, "onStartDiscoveryFailed: errorCode=" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // Tries once more to stop discovery with this same listener.
                mNsdManager.stopServiceDiscovery(this);
            }
        };
    }

    //实现一个ResolveListener，让其与NsdManager合作
    private void initializeResolveListener() {
        mResolverListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Called when the resolve fails; the next service is resolved all the same.
                mHandler.sendEmptyMessage(MSG_RESOLVER);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // The name is subject to change based on conflicts
                // with other services advertised on the same network.

                int port = serviceInfo.getPort();
                // Host, port and name come from the resolved info passed to this callback, not
                // from the entry queued at discovery.
                InetAddress host = serviceInfo.getHost();
                String hostAddress = host.getHostAddress();
                String name = serviceInfo.getServiceName();

                Toast.makeText(mContext, "Host: " + hostAddress + ", Port: " + port, Toast.LENGTH_SHORT).show();

                if (mCallback != null) {
                    mCallback.onServerFound(name, host, port);
                }
                // Chains to the next entry; once mIndex passes the end of the list, the Handler
                // only increments it and the chain ends until a new find.
                mHandler.sendEmptyMessage(MSG_RESOLVER);
            }
        };
    }

    //调用stopServiceDiscovery(NsdManager.DiscoveryListener listener)方法来停止discovery(发现服务)
    public void stopNSDServer() {
        // Uses the manager and listener set up by startNSDClient, so it must be called after that
        // method.
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    /**
     * Gets the name, address and port of each resolved service; with a null callback the results
     * only appear as toasts.
     */
    public interface Callback {
        void onServerFound(String name, InetAddress host, int port);
    }
}
