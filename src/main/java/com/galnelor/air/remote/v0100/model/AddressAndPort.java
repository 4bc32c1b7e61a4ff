/*
 * Holds a host address, a port and a flag for whether the address is remote, and is serialized
 * through its three annotated getters under a named, versioned type. Equality and hashing use all
 * three fields. Local addresses can be interned into a static concurrent pool, so equal local
 * values resolve to one shared instance; remote ones are returned unchanged.
 */
package com.galnelor.air.remote.v0100.model;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.common.util.Objects;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Serializable(name = "air.remote.AddressAndPort", version = 100)
public class AddressAndPort {
    private String address;
    private int port;
    private boolean remote;

    /**
     * Leaves address null, port 0 and remote false until the setters fill them in.
     */
    public AddressAndPort() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AddressAndPort)) {
            return false;
        }
        AddressAndPort that = (AddressAndPort) obj;
        if (Objects.equal(address, that.address) && this.port == that.port && this.remote == that.remote) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address, port, remote);
    }

    public AddressAndPort(String address, int port, boolean remote) {
        this.address = address;
        this.port = port;
        this.remote = remote;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Serialized
    public String getAddress() {
        return this.address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Serialized
    public int getPort() {
        return port;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    @Serialized
    public boolean isRemote() {
        return remote;
    }

    /**
     * Returns this object, or an equal one that is already pooled, so callers must use the
     * returned value.
     */
    public AddressAndPort intern() {
        return intern(this);
    }

    /**
     * Keyed and valued by the same instance. Entries are added here and never removed, so the pool
     * grows by one for each distinct local address that gets interned.
     */
    private static ConcurrentMap<AddressAndPort, AddressAndPort> internedLocalAddresses = new ConcurrentHashMap<AddressAndPort, AddressAndPort>();

    private static AddressAndPort intern(AddressAndPort addressAndPort) {
        // Remote addresses bypass the pool entirely.
        if (addressAndPort.isRemote()) {
            return addressAndPort;
        }
        AddressAndPort res;
        res = internedLocalAddresses.get(addressAndPort);
        // An instance with no equal entry becomes the pooled one and is returned itself, unless
        // another thread pooled an equal one first.
        if (res == null) {
            res = addressAndPort;
            internedLocalAddresses.putIfAbsent(res, res);
            // Re-reading after putIfAbsent yields whichever equal instance ended up stored.
            res = internedLocalAddresses.get(res);
        }
        return res;
    }

}
