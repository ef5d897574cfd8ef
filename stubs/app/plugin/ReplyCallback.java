// Stand-in for the Flutter engine's BasicMessageChannel.Reply: onMessage gets the reply to a message.
package app.plugin;

public interface ReplyCallback {
    void onMessage(Object reply);
}
