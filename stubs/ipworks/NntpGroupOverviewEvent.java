/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** One overview line of the current group. */
public class NntpGroupOverviewEvent {
    public String subject;
    public String references;
    public String otherHeaders;

    public NntpGroupOverviewEvent(String subject, String references, String otherHeaders) {
        this.subject = subject;
        this.references = references;
        this.otherHeaders = otherHeaders;
    }
}
