/* Stand-in for the ipworks component library, written from this project's callers only: one event. */
package ipworks;

/**
 * Empty in this stub. The library's Error event carries an error code and a description.
 */
public class UdpportErrorEvent {
}
