/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Not fired by this stand-in: no ACL command is called. */
public class ImapMailboxACLEvent {
}
