/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class PopsHeaderEvent {
    public String field;
    public String value;

    public PopsHeaderEvent(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
