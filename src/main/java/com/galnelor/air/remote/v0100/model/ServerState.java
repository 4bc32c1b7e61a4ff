/*
 * Serializable snapshot of a server's PIN, Bonjour name and address list, exposed through
 * annotated getters. Equality compares all three fields, but the hash uses only the PIN and name.
 * intern() builds a copy in which each address is replaced by its pooled form.
 */
package com.galnelor.air.remote.v0100.model;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.common.util.Objects;

import java.util.ArrayList;
import java.util.List;

@Serializable(name = "air.remote.ServerState", version = 100)
public class ServerState {
    private String serverPin;
    private String bonjourName;
    private List<AddressAndPort> addresses;

    @Serialized
    public String getServerPin() {
        return serverPin;
    }

    public void setServerPin(String pin) {
        this.serverPin = pin;
    }

    @Serialized
    public String getBonjourName() {
        return bonjourName;
    }

    public void setBonjourName(String bonjourName) {
        this.bonjourName = bonjourName;
    }

    public void setAddresses(List<AddressAndPort> addresses) {
        this.addresses = addresses;
    }

    @Serialized
    public List<AddressAndPort> getAddresses() {
        return addresses;
    }

    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (!(rhs instanceof ServerState)) {
            return false;
        }
        ServerState that = (ServerState) rhs;
        if (Objects.equal(serverPin, that.serverPin) && Objects.equal(bonjourName, that.bonjourName) && Objects.equal(addresses, that.addresses)) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Leaving addresses out stays consistent with equals: objects that are equal share a PIN
        // and a name, so their hashes match.
        return Objects.hashCode(serverPin, bonjourName);
    }

    /**
     * Requires a non-null address list, since getAddresses().size() is called on it. The receiver
     * is left untouched; the copy keeps the same order, with each local entry swapped for its
     * interned instance and each remote entry kept as is.
     */
    public ServerState intern() {
        ServerState  state = new ServerState();
        state.setServerPin(getServerPin());
        state.setBonjourName(getBonjourName());
        state.setAddresses(new ArrayList<AddressAndPort>(getAddresses().size()));
        for (AddressAndPort aap : getAddresses()) {
            state.getAddresses().add(aap.intern());
        }
        return state;
    }
}
