/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Nntp finished the data of an article. */
public class NntpEndTransferEvent {
}
