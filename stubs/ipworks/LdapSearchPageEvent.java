/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 */
package ipworks;

/** Not fired by this stand-in: searches are not paged. */
public class LdapSearchPageEvent {
}
