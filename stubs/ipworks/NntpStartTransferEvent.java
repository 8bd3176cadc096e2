/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Nntp starts the body of an article. */
public class NntpStartTransferEvent {
}
