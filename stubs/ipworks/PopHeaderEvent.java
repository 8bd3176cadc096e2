/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class PopHeaderEvent {
    public String field;
    public String value;

    public PopHeaderEvent(String field, String value) {
        this.field = field;
        this.value = value;
    }
}
