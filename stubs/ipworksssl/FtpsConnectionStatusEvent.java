/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class FtpsConnectionStatusEvent {
    public String description;

    public FtpsConnectionStatusEvent(String description) {
        this.description = description;
    }
}
