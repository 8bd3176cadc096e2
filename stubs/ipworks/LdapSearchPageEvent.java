/* Stand-in for the ipworks component library: written from this project's callers only. */
package ipworks;

/** Not fired by this stand-in: searches are not paged. */
public class LdapSearchPageEvent {
}
