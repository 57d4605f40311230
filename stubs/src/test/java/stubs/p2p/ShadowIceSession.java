/*
 * Robolectric shadow standing in for the native ICE session behind com.galnovan.p2p.IceSession: holds the
 * stand-in link (stubs.relay.IceLink) the negotiation produced; term() closes it with its channels.
 */
package stubs.p2p;

import com.galnovan.p2p.IceSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import stubs.relay.IceLink;

@Implements(value = IceSession.class, isInAndroidSdk = false)
public class ShadowIceSession {
    private volatile IceLink link;

    static IceSession wrap(IceLink link) {
        if (link == null) {
            return null;
        }
        IceSession s = new IceSession();
        ((ShadowIceSession) Shadow.extract(s)).link = link;
        return s;
    }

    /** The link of a session, or null. */
    public static IceLink linkOf(IceSession s) {
        return s == null ? null : ((ShadowIceSession) Shadow.extract(s)).link;
    }

    @Implementation
    protected int term() {
        IceLink l = link;
        if (l != null) {
            l.close();
        }
        return 0;
    }
}
