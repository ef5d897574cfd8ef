/*
 * Flow whose collect runs a combine over all of the stored flows and emits into the given
 * collector. collect wraps the flows, a CombineTransform and the collector in a CollectBody. It
 * starts that body undispatched in a CollectScope tied to the caller's continuation. The caller
 * gets back either the suspension marker or Unit.
 */
package app.work;

import androidx.lifecycle.z_2;

import continuations.ContinuationImpl;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import flowimpl.CollectBody;
import flowimpl.CollectScope;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import undispatched.UndispatchedStart;

import java.util.Objects;

// Combines the given flows into one flow
public final class CombinedFlow implements Flow {
    /**
     * Kept as passed in; the array itself is what the CollectBody reads when collection starts.
     */
    public final Flow[] flows;

    public CombinedFlow(Flow[] flows) {
        this.flows = flows;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        Flow[] flows = this.flows;
        z_2 arrayFactory = new z_2(3, flows);
        CombineTransform transform = new CombineTransform(3, null);
        CollectBody body = new CollectBody(flows, arrayFactory, transform, collector, null);
        // The cast reads the caller's coroutine context. requireNonNull throws if that context is
        // null, and a continuation of another type fails the cast.
        CollectScope scope = new CollectScope(Objects.requireNonNull(((ContinuationImpl) continuation).context), continuation);
        Object outcome = UndispatchedStart.startOrReturn(scope, scope, body);
        Unit unit = Unit.INSTANCE;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Any outcome other than COROUTINE_SUSPENDED becomes Unit, so the caller sees only the
        // suspension marker or Unit.
        if (outcome != suspended) {
            outcome = unit;
        }
        if (outcome == suspended) {
            return outcome;
        }
        return unit;
    }
}
