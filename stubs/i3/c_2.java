// Stand-in for Firebase's DelegatingScheduledFuture completer (obfuscated name).
package i3;

public final class c_2 {
}
