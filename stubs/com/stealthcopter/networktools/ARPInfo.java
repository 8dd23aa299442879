/* Replacement for Android Network Tools' ARPInfo (not served by the registries here). */
package com.stealthcopter.networktools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ARPInfo {
    /**
     * Looks the address up in the kernel's ARP table; null when it is not there.
     */
    public static String getMACFromIPAddress(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length > 3 && columns[0].equals(ip) && !columns[3].equals("00:00:00:00:00:00")) {
                    return columns[3];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
