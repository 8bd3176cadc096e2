/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Nntp starts the body of an article. */
public class NntpStartTransferEvent {
}
