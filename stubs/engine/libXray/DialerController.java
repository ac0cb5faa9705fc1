// Stand-in for the proxy engine libXray (native, not served for a plain JVM): the controller that
// the engine asks to protect each outbound socket so that it bypasses the tunnel.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
