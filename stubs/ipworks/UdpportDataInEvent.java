/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

public class UdpportDataInEvent {
    public String sourceAddress;
    public int sourcePort;
    public byte[] datagram;

    public UdpportDataInEvent(String sourceAddress, int sourcePort, byte[] datagram) {
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.datagram = datagram;
    }
}
