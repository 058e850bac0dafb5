/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import java.util.ArrayList;
import java.util.List;

/** The future of a batch of messages; it fails when any of them fails. */
public class MessageBatchFuture extends MessageFuture {
    private final List<DataPathMessageFuture> futures;

    public MessageBatchFuture(List<DataPathMessageFuture> futures) {
        this.futures = futures;
    }

    /** Sets this batch's outcome from its members once they are all done. */
    public void update() {
        for (DataPathMessageFuture f : futures) {
            if (f.result() == Result.UNSATISFIED) {
                return;
            }
        }
        List<DataPathMessageFuture> failed = getFailedFutures();
        if (failed.isEmpty()) {
            setSuccess(null);
        } else {
            setFailure(failed.get(0).problemString());
        }
    }

    public List<DataPathMessageFuture> getFailedFutures() {
        List<DataPathMessageFuture> failed = new ArrayList<>();
        for (DataPathMessageFuture f : futures) {
            if (f.result().isFailure()) {
                failed.add(f);
            }
        }
        return failed;
    }
}
