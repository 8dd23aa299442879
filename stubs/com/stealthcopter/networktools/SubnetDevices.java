/*
 * Replacement for Android Network Tools' SubnetDevices (not served by the registries here): probes
 * every host of this machine's /24. Never run it against this machine's own network.
 */
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Takes the first site-local IPv4 address found and throws IllegalStateException when there is
 * none. findDevices then, on a new thread, probes hosts 1 to 254 of that address's /24 with
 * isReachable on ten pool threads, one second each. It reports each answering host from its pool
 * thread, with its MAC from the ARP table. It calls onFinished once the pool ends or a minute has
 * passed.
 */
public class SubnetDevices {
    private static final int TIMEOUT_MILLIS = 1000;
    private static final int THREADS = 10;

    private final String mAddress;

    public interface OnSubnetDeviceFound {
        void onDeviceFound(Device device);

        void onFinished(ArrayList<Device> devicesFound);
    }

    private SubnetDevices(String address) {
        mAddress = address;
    }

    public static SubnetDevices fromLocalAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return new SubnetDevices(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException("Could not read the network interfaces", e);
        }
        throw new IllegalStateException("No site-local IPv4 address");
    }

    /**
     * Probes the hosts on a few threads, then reports all that answered.
     */
    public void findDevices(final OnSubnetDeviceFound listener) {
        final String prefix = mAddress.substring(0, mAddress.lastIndexOf('.') + 1);
        new Thread(() -> {
            ArrayList<Device> devicesFound = new ArrayList<>();
            ExecutorService pool = Executors.newFixedThreadPool(THREADS);
            for (int host = 1; host < 255; host++) {
                final String ip = prefix + host;
                pool.execute(() -> {
                    try {
                        if (!InetAddress.getByName(ip).isReachable(TIMEOUT_MILLIS)) return;
                    } catch (IOException e) {
                        return;
                    }
                    Device device = new Device(ip);
                    device.mac = ARPInfo.getMACFromIPAddress(ip);
                    synchronized (devicesFound) {
                        devicesFound.add(device);
                    }
                    listener.onDeviceFound(device);
                });
            }
            pool.shutdown();
            try {
                pool.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            listener.onFinished(devicesFound);
        }).start();
    }
}
