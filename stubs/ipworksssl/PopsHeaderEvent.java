/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

public class PopsHeaderEvent extends java.util.EventObject {
    public String field;
    public String value;

    public PopsHeaderEvent(Object source, String field, String value) {
        super(source);
        this.field = field;
        this.value = value;
    }
}
