/*
 * Holds an IPv4 address with a prefix length, built from a dotted netmask or a given length. It
 * can clear host bits and convert the dotted address to a number.
 */
package unnamed;

import java.util.Locale;

public class Ipv4Subnet {
    public String address;
    public int prefixLength;

    public Ipv4Subnet(String address, String netmask){
        this.address = address;
        long netmaskLong = ipToLong(netmask);
        int shift = 0;
        long value = netmaskLong + 0x100000000L;
        while((value & 0x01) == 0){
            value >>= 1;
            shift++;
        }
        long target = 0x1FFFFFFFFL >> shift;
        if(value != target){
            prefixLength = 32; // netmask is not contiguous
        } else{
            prefixLength = 32 - shift;
        }
    }

    public Ipv4Subnet(String address, int prefixLength){
        this.prefixLength = prefixLength;
        this.address = address;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }

    public boolean applyNetmask() {

        long addressValue = ipToLong(address);
        long mask = 0xFFFFFFFFL << ( 32 - prefixLength );
        long newAddressValue = addressValue & mask;

        if (newAddressValue != addressValue) {
            address = String.format(
                    "%d.%d.%d.%d",
                    (newAddressValue & ~0xFFFFFFL) >> 24L,
                    (newAddressValue & 0xFF0000L) >> 16L,
                    (newAddressValue & 0xFF00L) >> 8L,
                    newAddressValue & 0xFFL
            );
            return true;
        }
        return false;
    }

    public static long ipToLong(String ipAddress) {
        long result = 0;
        String[] atoms = ipAddress.split("\\.");

        result += Long.parseLong(atoms[0]) << 24;
        result += Integer.parseInt(atoms[1]) << 16;
        result += Integer.parseInt(atoms[2]) << 8;
        result += Integer.parseInt(atoms[3]);

        return result;
    }

    public long toLong() {
        return ipToLong(address);
    }
}
