/*
 * Stand-in for the ipworks component library, which no registry serves:
 * written from this project's callers only. See README, "Stand-ins".
 *
 * PITrail from a commons-net client: each command it sends is direction 0, each reply it reads
 * direction 1, with the line end taken off.
 */
package ipworks;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

class CommandTrail implements ProtocolCommandListener {

    interface Target {
        void firePITrail(int direction, String message);
    }

    private final Target target;

    CommandTrail(Target target) {
        this.target = target;
    }

    public void protocolCommandSent(ProtocolCommandEvent e) {
        target.firePITrail(0, e.getMessage().stripTrailing());
    }

    public void protocolReplyReceived(ProtocolCommandEvent e) {
        target.firePITrail(1, e.getMessage().stripTrailing());
    }
}
