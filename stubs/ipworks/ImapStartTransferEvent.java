/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Imap starts the data of a fetch. */
public class ImapStartTransferEvent {
}
