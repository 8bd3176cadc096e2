/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Nntp finished the data of an article. */
public class NntpEndTransferEvent {
}
