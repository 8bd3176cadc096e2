/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One group of a LIST or NEWGROUPS reply. */
public class NntpGroupListEvent extends java.util.EventObject {
    public String group;
    public int lastArticle;

    public NntpGroupListEvent(Object source, String group, int lastArticle) {
        super(source);
        this.group = group;
        this.lastArticle = lastArticle;
    }
}
