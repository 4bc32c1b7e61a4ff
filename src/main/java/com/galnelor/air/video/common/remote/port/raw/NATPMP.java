/*
 * Maps the native natpmp library through JNA for NAT-PMP requests to the gateway. A natpmp_t
 * handle is initialised and a request is sent. readnatpmpresponseorretry is then polled, waiting
 * as long as getnatpmprequesttimeout says, for as long as it returns NATPMP_TRYAGAIN. Once a
 * response arrives, its type field selects which union member holds the result, and closenatpmp
 * releases the handle.
 */
package com.galnelor.air.video.common.remote.port.raw;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.Union;

public interface NATPMP extends Library {

    /**
     * Mirrors C's struct timeval; NativeLong follows the platform's long size, so the layout
     * matches on both 32- and 64-bit systems.
     */
    @Structure.FieldOrder({"tv_sec", "tv_usec"})
    static class timeval extends Structure {

        public NativeLong tv_sec;
        public NativeLong tv_usec;
    }

    /**
     * Field order and sizes must match the C struct, so that the memory handed to each call has
     * the layout the native code expects.
     */
    @Structure.FieldOrder({"s", "gateway", "has_pending_request", "pending_request", "pending_request_len", "try_number", "retry_time"})
    static class natpmp_t extends Structure {

        public int s;
        public int gateway;
        public int has_pending_request;
        // Twelve bytes to match the native char[12].
        public byte[] pending_request = new byte[12]; // char[12]
        public int pending_request_len;
        public int try_number;
        public timeval retry_time;
    }

    /**
     * Wraps an IPv4 address as the single int of struct in_addr; the ByValue subclass lets it be
     * passed directly to the ntoa functions.
     */
    @Structure.FieldOrder({"s_addr"})
    static class in_addr extends Structure {

        public static class ByValue extends in_addr implements Structure.ByValue {
        }

        public int s_addr;
    }

    /**
     * type says which union member is valid: NATPMP_RESPTYPE_PUBLICADDRESS goes with
     * publicaddress, and the UDP and TCP mapping types go with newportmapping.
     */
    @Structure.FieldOrder({"type", "resultcode", "epoch", "pnu"})
    static class natpmpresp_t extends Structure {

        public short type;
        public short resultcode;
        public int epoch;

        // Both members overlay the same memory, so the union takes the size of the larger one.
        public static class PNUUnion extends Union implements Structure.ByValue {

            @Structure.FieldOrder({"addr"})
            public static class publicaddress extends Structure implements Structure.ByValue {

                public in_addr.ByValue addr;
            }


            @Structure.FieldOrder({"privateport", "mappedpublicport", "lifetime"})
            public static class newportmapping extends Structure implements Structure.ByValue {
                // Java short is signed, so a port above 32767 reads as negative and needs masking
                // with 0xFFFF.
                public short privateport;
                public short mappedpublicport;
                public int lifetime;
            }

            public publicaddress publicaddress = new publicaddress();
            public newportmapping newportmapping = new newportmapping();
        }

        public PNUUnion pnu = new PNUUnion();
    }

    NATPMP INSTANCE = (NATPMP) Native.loadLibrary("natpmp", NATPMP.class);

    String inet_ntoa(in_addr.ByValue addr);

    String natpmp_inet_ntoa(in_addr.ByValue addr);

    int initnatpmp(natpmp_t natpmp, int forcegw, int forcedgw);

    int closenatpmp(natpmp_t natpmp);

    int sendpublicaddressrequest(natpmp_t natpmp);

    /**
     * Returns NATPMP_TRYAGAIN while no answer has arrived yet; call it again after the timeout.
     */
    int readnatpmpresponseorretry(natpmp_t natpmp, natpmpresp_t response);

    String strnatpmperr(int error_code);

    int NATPMP_RESPTYPE_PUBLICADDRESS = 0;
    int NATPMP_RESPTYPE_UDPPORTMAPPING = 1;
    int NATPMP_RESPTYPE_TCPPORTMAPPING = 2;


    /**
     * The ports are shorts, so port numbers above 32767 must be cast; protocol takes
     * NATPMP_PROTOCOL_UDP or NATPMP_PROTOCOL_TCP.
     */
    public int sendnewportmappingrequest(
            natpmp_t natpmp,
            int protocol,
            short private_port,
            short public_port,
            int lifetime);

    int NATPMP_PROTOCOL_UDP = 1;
    int NATPMP_PROTOCOL_TCP = 2;






    /**
     * Fills timeout with the wait to use before the next read attempt.
     */
    public int getnatpmprequesttimeout(
            natpmp_t natpmp,
            timeval timeout);


    public static int NATPMP_TRYAGAIN = -100;
}
