/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.system;

import com.hp.api.Id;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This member's system information, with the address the host was started on, and the active team
 * members.
 */
public class SystemInformationService {
    private final List<SystemInformationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile SystemInformation self;
    private volatile Collection<SystemInformation> active;

    public SystemInformationService(IpAddress address) {
        self = new SystemInformation(Id.valueOf(UUID.randomUUID()), address, SystemRole.LEADER, SystemStatus.ACTIVE);
        active = Collections.singletonList(self);
    }

    public SystemInformation getSystem() {
        return self;
    }

    public Collection<SystemInformation> getActiveSystems() {
        return active;
    }

    /** Sets the active team members by address; this member keeps its own entry. */
    public void setActiveMembers(IpAddress... addresses) {
        List<SystemInformation> members = new ArrayList<>();
        for (IpAddress a : addresses) {
            members.add(a.equals(self.address()) ? self
                    : new SystemInformation(Id.valueOf(UUID.randomUUID()), a, SystemRole.MEMBER, SystemStatus.ACTIVE));
        }
        active = members;
    }

    /** Changes this member's role and tells the listeners. */
    public void setRole(SystemRole role) {
        self = new SystemInformation(self.getId(), self.address(), role, self.status());
        for (SystemInformationListener l : listeners) {
            l.onRoleChange(self.getId(), role);
        }
    }

    public void register(SystemInformationListener listener) {
        listeners.add(listener);
    }

    public void unregister(SystemInformationListener listener) {
        listeners.remove(listener);
    }
}
