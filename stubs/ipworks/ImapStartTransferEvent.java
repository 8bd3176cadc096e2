/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Imap starts the data of a fetch. */
public class ImapStartTransferEvent {
}
