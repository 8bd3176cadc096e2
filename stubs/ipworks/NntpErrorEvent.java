/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Not fired by this stand-in: its errors are thrown. */
public class NntpErrorEvent {
}
