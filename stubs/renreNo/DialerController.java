// Stand-in for the Go core's DialerController callback: the app protects each socket the core dials.
package renreNo;

public interface DialerController {
    boolean protectFd(long fd);
}
