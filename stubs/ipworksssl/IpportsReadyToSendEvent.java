/* Stand-in for the ipworksssl component library, written from this project's callers only: one event. */
package ipworksssl;

public class IpportsReadyToSendEvent {
}
