/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

public class PopHeaderEvent extends java.util.EventObject {
    public String field;
    public String value;

    public PopHeaderEvent(Object source, String field, String value) {
        super(source);
        this.field = field;
        this.value = value;
    }
}
