/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class FtpsConnectionStatusEvent {
    public String connectionEvent;
    public String description;

    public FtpsConnectionStatusEvent(String connectionEvent, String description) {
        this.connectionEvent = connectionEvent;
        this.description = description;
    }
}
