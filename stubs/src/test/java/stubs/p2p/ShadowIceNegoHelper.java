/*
 * Robolectric shadow standing in for the native ICE negotiation behind com.galnovan.p2p.IceNegoHelper:
 * connect/accept pair two loopback endpoints through the stand-in relay (stubs.relay.IceLink); natCheck
 * answers the NAT type set here (default -Dboxassistant.natType, else 5 "Full Cone", which allows P2P).
 * NAT types are numbered as pjnath's pj_stun_nat_type; the app forces TURN with 6 ("symmetric").
 */
package stubs.p2p;

import com.galnovan.p2p.DeviceNode;
import com.galnovan.p2p.IceNegoHelper;
import com.galnovan.p2p.IceSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import stubs.relay.IceLink;
import stubs.relay.RelayNode;

@Implements(value = IceNegoHelper.class, isInAndroidSdk = false)
public class ShadowIceNegoHelper {
    public static final int NAT_UNKNOWN = 0, NAT_OPEN = 2, NAT_BLOCKED = 3, NAT_FULL_CONE = 5, NAT_SYMMETRIC = 6,
            NAT_PORT_RESTRICTED = 8;
    private static final String[] NAMES = {"Unknown", "ErrUnknown", "Open", "Blocked", "Symmetric UDP", "Full Cone",
        "Symmetric", "Restricted", "Port Restricted"};
    private static volatile int natType;
    private static volatile boolean directPathBlocked;
    private static volatile long negotiationTimeoutMs;

    static {
        reset();
    }

    /** The NAT type natCheck reports. */
    public static void setNatType(int type) {
        natType = type;
    }

    /** When set, a negotiation without TURN finds no path (the app then retries forcing TURN). */
    public static void setDirectPathBlocked(boolean blocked) {
        directPathBlocked = blocked;
    }

    public static void setNegotiationTimeoutMs(long ms) {
        negotiationTimeoutMs = ms;
    }

    /**
     * Declared (devNode, sdp, useStun, useTurn, stunServer, turnServer); P2PSessionInfo passes the peer's
     * JID and the XMPP user/password as TURN credentials, which this follows.
     */
    @Implementation
    protected IceSession connect(DeviceNode devNode, String peerJid, int useStun, int useTurn, String user,
            String pass) {
        if (devNode == null || (useTurn != 1 && directPathBlocked)) {
            return null;
        }
        return ShadowIceSession.wrap(IceLink.connect(relay(devNode), peerJid, negotiationTimeoutMs));
    }

    /** rsdp: an offer "fromJid sid port" as the relay gave it, or empty to answer the node's next offer. */
    @Implementation
    protected IceSession accept(DeviceNode devNode, byte[] rsdp, int useStun, int useTurn, String stunServer,
            String turnServer) {
        RelayNode n = devNode == null ? null : relay(devNode);
        if (n == null) {
            return null;
        }
        try {
            String[] offer = rsdp != null && rsdp.length > 0
                    ? new String(rsdp, StandardCharsets.UTF_8).trim().split(" ") : n.nextOffer(negotiationTimeoutMs);
            return offer == null || offer.length < 3 ? null : ShadowIceSession.wrap(IceLink.answer(n, offer));
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Implementation
    protected int isStunNeeded(int type) {
        return type == NAT_OPEN ? 0 : 1;
    }

    @Implementation
    protected int isTurnNeeded(int type) {
        return type == NAT_BLOCKED || type == NAT_SYMMETRIC ? 1 : 0;
    }

    /** Returns the NAT type; puts its name in sdp and the name's length in nat_type[0] (as NatDetector reads it). */
    @Implementation
    protected int natCheck(byte[] sdp, int[] nat_type) {
        int type = natType;
        byte[] name = (type >= 0 && type < NAMES.length ? NAMES[type] : "Unknown").getBytes(StandardCharsets.US_ASCII);
        int k = sdp == null ? 0 : Math.min(name.length, sdp.length);
        if (k > 0) {
            System.arraycopy(name, 0, sdp, 0, k);
        }
        if (nat_type != null && nat_type.length > 0) {
            nat_type[0] = k;
        }
        return type;
    }

    /** Back to the defaults; a test that changed a setting calls it from @After. */
    public static void reset() {
        natType = Integer.getInteger("boxassistant.natType", NAT_FULL_CONE);
        directPathBlocked = false;
        negotiationTimeoutMs = 5000;
    }

    private static RelayNode relay(DeviceNode devNode) {
        return ((ShadowDeviceNode) Shadow.extract(devNode)).relayNode();
    }
}
