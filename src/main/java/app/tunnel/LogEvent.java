/*
 * Forwards one core log line to the event sink as a coreLog event, once per registered
 * VpnController, carrying the line, its millisecond timestamp and its level.
 */
package app.tunnel;

import app.service.EventSink;
import app.listeners.Dispatcher;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LogEvent implements Function0 {
    public final Dispatcher group;
    public final String line;
    public final long timestampMs;
    public final String level;

    public LogEvent(Dispatcher dispatcher, String line, long timestampMs, String level) {
        this.group = dispatcher;
        this.line = line;
        this.timestampMs = timestampMs;
        this.level = level;
    }

    @Override
    public final Object invoke() {
        Iterator it = ((List) e4.l_2.W((ArrayList) this.group.listeners)).iterator();
        while (it.hasNext()) {
            ((VpnController) it.next()).getClass();
            EventSink eventSink = VpnController.eventSink;
            // The sink is a static field read on each pass. When it is null the line is dropped
            // without error, and with N listeners the same event is sent N times.
            if (eventSink != null) {
                eventSink.send((Serializable) e4.x_2.Z(new Pair[]{new Pair("event", "coreLog"), new Pair("line", this.line), new Pair("tsMs", Long.valueOf(this.timestampMs)), new Pair("level", this.level)}));
            }
        }
        return Unit.INSTANCE;
    }
}
