/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 */
package com.sec.enterprise.knox;

/** The settings of one IPsec VPN connection. */
public class EnterprisePremiumVpnConnection {

    public String type;
    public String name;
    public String host;
    public boolean isDefaultrouteEnabled;
    public boolean backupServerEnabled;
    public String backupVPNServer;
    public boolean isUserAuthEnabled;
    public String username;
    public String password;
    public int ikeVersion;
    public int p1Mode;
    public int iPSecIDType;
    public int authMethod;
    public String groupname;
    public String psk;
}
