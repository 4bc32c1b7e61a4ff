/*
 * Maps the native miniupnpc library into Java through JNA, so UPnP gateway discovery and
 * port-mapping calls can be made from Java code. The nested structures mirror C structs that JNA
 * lays out by their declared field order: a linked list of discovered devices, the gateway's
 * parsed description data, and the URLs derived from it. A typical sequence is to discover
 * devices, resolve a gateway from a device's description URL into the URL and data structures, and
 * then pass a control URL and service type to the address, bit-rate and mapping calls. The integer
 * results are status codes that strupnperror turns into text.
 */
package com.galnelor.air.video.common.remote.port.raw;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public interface MiniUPNP extends Library {

    /**
     * Status codes returned by the UPNP_* calls: zero means success and the negative values are
     * errors.
     */
    int UPNPCOMMAND_SUCCESS = 0;
    int UPNPCOMMAND_UNKNOWN_ERROR = -1;
    int UPNPCOMMAND_INVALID_ARGS = -2;

    /**
     * Fixed length of every char array in IGDdatas; if it differs from the native declaration,
     * every field after the first array is read at the wrong offset.
     */
    int MINIUPNPC_URL_MAXSIZE = 128;

    /**
     * A linked-list node returned by upnpDiscover. pNext leads to the next device and is null on
     * the last one, and the whole list is released through its head with freeUPNPDevlist.
     */
    @Structure.FieldOrder({"pNext", "descURL", "st", "buffer"})
    static class UPNPDev extends Structure {

        public static class ByReference extends UPNPDev implements Structure.ByReference {
        }

        public ByReference pNext;
        public Pointer descURL;
        public Pointer st;
        // Only the first two bytes of the native trailing buffer are mapped here; the device's
        // strings are reached through the descURL and st pointers instead.
        public byte buffer[] = new byte[2];
    }

    /**
     * Filled in by UPNP_GetIGDFromUrl. Each byte array holds a NUL-terminated C string of at most
     * MINIUPNPC_URL_MAXSIZE bytes, and the fields come in groups of four (control URL, event URL,
     * description URL, service type). The order list must follow the C declaration exactly because
     * JNA computes every offset from it.
     */
    @Structure.FieldOrder({"cureltname", "urlbase", "presentationurl", "level", "controlurl_CIF", "eventsuburl_CIF", "scpdurl_CIF", "servicetype_CIF",
            "controlurl", "eventsuburl", "scpdurl", "servicetype", "controlurl_second", "eventsuburl_second", "scpdurl_second", "servicetype_second",
            "controlurl_IPv6FC", "eventsuburl_IPv6FC", "scpdurl_IPv6FC", "servicetype_IPv6FC", "controlurl_tmp", "eventsuburl_tmp", "scpdurl_tmp", "servicetype_tmp"})
    static class IGDdatas extends Structure {

        public byte[] cureltname = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] urlbase = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] presentationurl = new byte[MINIUPNPC_URL_MAXSIZE];
        public int level;

        public byte[] controlurl_CIF = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] eventsuburl_CIF = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] scpdurl_CIF = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] servicetype_CIF = new byte[MINIUPNPC_URL_MAXSIZE];

        public byte[] controlurl = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] eventsuburl = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] scpdurl = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] servicetype = new byte[MINIUPNPC_URL_MAXSIZE];

        public byte[] controlurl_second = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] eventsuburl_second = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] scpdurl_second = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] servicetype_second = new byte[MINIUPNPC_URL_MAXSIZE];

        public byte[] controlurl_IPv6FC = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] eventsuburl_IPv6FC = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] scpdurl_IPv6FC = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] servicetype_IPv6FC = new byte[MINIUPNPC_URL_MAXSIZE];

        public byte[] controlurl_tmp = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] eventsuburl_tmp = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] scpdurl_tmp = new byte[MINIUPNPC_URL_MAXSIZE];
        public byte[] servicetype_tmp = new byte[MINIUPNPC_URL_MAXSIZE];

    }

    /**
     * Filled in by UPNP_GetIGDFromUrl alongside IGDdatas; after the call, JNA reads each char*
     * field back as a Java String.
     */
    @Structure.FieldOrder({"controlURL", "ipcondescURL", "controlURL_CIF", "controlURL_6FC", "rootdescURL"})
    static class UPNPUrls extends Structure {

        public String controlURL;
        public String ipcondescURL;
        public String controlURL_CIF;
        public String controlURL_6FC;
        public String rootdescURL;

    }

    /**
     * Loads the library named miniupnpc when the interface is first used; if the library cannot be
     * found, the load throws and the interface fails to initialise.
     */
    MiniUPNP INSTANCE = (MiniUPNP) Native.loadLibrary("miniupnpc", MiniUPNP.class);

    /**
     * Returns the head of a native device list, or null when nothing is found. The error array
     * needs at least one element, because the status code is written into its first slot.
     */
    UPNPDev upnpDiscover(
            int delay, String multicastif,
            String minissdpdsock, int localport,
            int ipv6, byte ttl, int[] error);


    /**
     * Must be given the head returned by upnpDiscover, and only after all the device fields needed
     * have been read.
     */
    void freeUPNPDevlist(UPNPDev devlist);


    /**
     * lanaddr receives the local address as a C string, so lanaddrlen must not exceed the array's
     * length.
     */
    int UPNP_GetIGDFromUrl(String rootdescurl,
                           UPNPUrls urls,
                           IGDdatas data,
                           byte[] lanaddr,
                           int lanaddrlen);

    /**
     * extIpAddr must be large enough to hold the address string the native side writes into it.
     */
    int UPNP_GetExternalIPAddress(String controlURL,
                                  String servicetype,
                                  byte[] extIpAddr
    );

    /**
     * Each rate array needs at least one element to receive its value.
     */
    int UPNP_GetLinkLayerMaxBitRates(
            String controlURL,
            String servicetype,
            int bitrateDown[],
            int bitrateUp[]
    );

    /**
     * Ports and the lease duration are passed as decimal strings rather than ints.
     */
    int UPNP_AddPortMapping(
            String controlUrl,
            String serviceType,
            String ext_port,
            String internal_port,
            String held_ip_addr,
            String desc,
            String port_mapping_protocol,
            String remoteHost,
            String leaseDuration
    );

    int UPNP_DeletePortMapping(String controlUrl,
                               String serviceType,
                               String external_port,
                               String port_mapping_protocol,
                               String remote_ip_addr
    );

    /**
     * The index is passed as a string, and each byte array receives one NUL-terminated field of
     * the matching entry.
     */
    int UPNP_GetGenericPortMappingEntry(String controlURL,
                                        String servicetype,
                                        String portMappingIndex,
                                        byte[] extPort,
                                        byte[] intClient,
                                        byte[] intPort,
                                        byte[] protocol,
                                        byte[] desc,
                                        byte[] enabled,
                                        byte[] rHost,
                                        byte[] duration
    );

    String strupnperror(int err);

}
