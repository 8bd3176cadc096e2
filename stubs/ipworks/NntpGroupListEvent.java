/* Stand-in for the ipworks component library: written from this project's callers only. */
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
