/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One header line of a fetched article; field is "" for a folded continuation. */
public class NntpHeaderEvent {
    public String field;
    public String value;

    public NntpHeaderEvent(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
