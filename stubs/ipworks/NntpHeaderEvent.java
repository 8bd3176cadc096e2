/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One header line of a fetched article; field is "" for a folded continuation. */
public class NntpHeaderEvent extends java.util.EventObject {
    public String field;
    public String value;

    public NntpHeaderEvent(Object source, String field, String value) {
        super(source);
        this.field = field;
        this.value = value;
    }
}
