/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Not fired by this stand-in: its errors are thrown. */
public class ImapErrorEvent {
}
