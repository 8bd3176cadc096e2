/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One group of a LIST or NEWGROUPS reply. */
public class NntpGroupListEvent {
    public String group;
    public int lastArticle;

    public NntpGroupListEvent(String group, int lastArticle) {
        this.group = group;
        this.lastArticle = lastArticle;
    }
}
