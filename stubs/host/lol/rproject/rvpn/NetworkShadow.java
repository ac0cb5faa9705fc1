// Stand-in for a connection opened on one network (android.net.Network.openConnection), which
// Robolectric lacks (Android's own address lookup): it opens the connection on the machine's
// network.
package lol.rproject.rvpn;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
