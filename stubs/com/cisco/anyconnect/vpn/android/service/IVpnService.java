/*
 * Stands in for Cisco's AnyConnect IVpnService interface, which is served by no registry.
 * ServiceConnectionCB only names the type.
 */
package com.cisco.anyconnect.vpn.android.service;

public interface IVpnService {
}
