// Stand-in for datatransport's Uploader retry step: schedules the batch again with the same attempt number.
package delivery;

import app.sync.GuardedSection;

import transport.Request;

public final class RetryAction implements GuardedSection {
    public final Provider provider;
    public final Request request;
    public final int attempt;

    public RetryAction(Provider provider, Request request, int attempt) {
        this.provider = provider;
        this.request = request;
        this.attempt = attempt;
    }

    @Override
    public Object run() {
        provider.scheduler.o(request, attempt, false);
        return null;
    }
}
