/*
 * Stands in for Samsung's device SDK (SAFE/Knox), which ships in the device firmware and is served
 * by no registry: a plain in-memory device with only the members that the plug-in calls.
 * One instance per container of the device; it holds that container's state, and the container's
 * KnoxContainerManager is a second view of the same state.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

import java.util.Map;
import java.util.TreeMap;

public class EnterpriseContainerManager {

    /** The device's containers by id. */
    static final Map<Integer, EnterpriseContainerManager> CONTAINERS = new TreeMap<>();

    /** Container states, as getStatus reports them. */
    private static final int STATUS_ACTIVE = 91;
    private static final int STATUS_CREATION_IN_PROGRESS = 93;
    private static final int STATUS_REMOVE_IN_PROGRESS = 94;
    private static final int STATUS_LOCKED = 95;

    /** Codes that callbacks are given when a container action ends. */
    private static final int CONTAINER_CREATION_SUCCESS = 1001;
    private static final int CONTAINER_REMOVED = 1003;

    /** Container ids start at 100 and are never handed out twice. */
    private static int nextContainerId = 100;

    private final int containerId;
    private volatile int status = STATUS_ACTIVE;
    final KnoxContainerManager knoxView;

    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final SmartCardEmailPolicy smartCardEmailPolicy = new SmartCardEmailPolicy();
    private final SmartCardBrowserPolicy smartCardBrowserPolicy = new SmartCardBrowserPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final ContainerApplicationPolicy containerApplicationPolicy;
    private final ContainerRestrictionPolicy containerRestrictionPolicy = new ContainerRestrictionPolicy();
    private final ContainerPasswordPolicy containerPasswordPolicy;
    private final ContainerVpnPolicy containerVpnPolicy = new ContainerVpnPolicy();

    EnterpriseContainerManager(int containerId) {
        this.containerId = containerId;
        this.knoxView = new KnoxContainerManager(this);
        this.containerApplicationPolicy =
                new ContainerApplicationPolicy(knoxView.getApplicationPolicy());
        this.containerPasswordPolicy = new ContainerPasswordPolicy(knoxView.getPasswordPolicy());
    }

    /** Registers a new active container and answers its id; the Knox 2 view creates with it. */
    public static synchronized int addContainer() {
        EnterpriseContainerManager container = new EnterpriseContainerManager(nextContainerId++);
        CONTAINERS.put(container.containerId, container);
        return container.containerId;
    }

    /** Starts creating a container; the callback gets its id once it is set up. */
    public static synchronized boolean createContainer(EnterpriseContainerCallback callback) {
        EnterpriseContainerManager container = CONTAINERS.get(addContainer());
        container.status = STATUS_CREATION_IN_PROGRESS;
        report(callback, CONTAINER_CREATION_SUCCESS, container.containerId,
                () -> container.status = STATUS_ACTIVE);
        return true;
    }

    /** Starts removing the container; false when there is none (or it is already going). */
    public static synchronized boolean removeContainer(int containerId,
            EnterpriseContainerCallback callback) {
        EnterpriseContainerManager container = CONTAINERS.get(containerId);
        if (container == null || container.status == STATUS_REMOVE_IN_PROGRESS) {
            return false;
        }
        container.status = STATUS_REMOVE_IN_PROGRESS;
        report(callback, CONTAINER_REMOVED, containerId, () -> CONTAINERS.remove(containerId));
        return true;
    }

    public static synchronized EnterpriseContainerObject[] getOwnContainers() {
        EnterpriseContainerObject[] containers = new EnterpriseContainerObject[CONTAINERS.size()];
        int index = 0;
        for (int containerId : CONTAINERS.keySet()) {
            containers[index++] = new EnterpriseContainerObject(containerId);
        }
        return containers;
    }

    /**
     * As the device does: on the main thread, the action ends and then the callback gets the code,
     * with the container's id under "containerid" when the action was on the container itself.
     */
    static void report(EnterpriseContainerCallback callback, int code, int containerId,
            Runnable action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (EnterpriseContainerManager.class) {
                action.run();
            }
            Bundle result = new Bundle();
            if (containerId > 0) {
                result.putInt("containerid", containerId);
            }
            callback.updateStatus(code, result);
        });
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStatus() {
        return status;
    }

    public boolean lock() {
        return setLocked(true);
    }

    public boolean unlock() {
        return setLocked(false);
    }

    /** Only a set-up container that is not being removed can be locked or unlocked. */
    private boolean setLocked(boolean locked) {
        if (status != STATUS_ACTIVE && status != STATUS_LOCKED) {
            return false;
        }
        status = locked ? STATUS_LOCKED : STATUS_ACTIVE;
        return true;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public SmartCardEmailPolicy getSmartCardEmailPolicy(Context context) {
        return smartCardEmailPolicy;
    }

    public SmartCardBrowserPolicy getSmartCardBrowserPolicy(Context context) {
        return smartCardBrowserPolicy;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    public ContainerApplicationPolicy getContainerApplicationPolicy() {
        return containerApplicationPolicy;
    }

    public ContainerRestrictionPolicy getContainerRestrictionPolicy() {
        return containerRestrictionPolicy;
    }

    public ContainerPasswordPolicy getPasswordPolicy() {
        return containerPasswordPolicy;
    }

    public ContainerVpnPolicy getContainerVpnPolicy() {
        return containerVpnPolicy;
    }
}
