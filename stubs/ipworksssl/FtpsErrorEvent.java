/*
 * Stand-in for the ipworksssl component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworksssl;

/** Fired on a 4xx or 5xx reply. */
public class FtpsErrorEvent {
}
