/* Replacement for Android Network Tools' subnet Device (not served by the registries here). */
package com.stealthcopter.networktools.subnet;

public class Device {
    public String ip;
    public String mac;

    public Device(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        return "Device{ip='" + ip + "', mac='" + mac + "'}";
    }
}
