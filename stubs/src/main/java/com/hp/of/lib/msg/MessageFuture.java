/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The outcome of a message sent to a datapath, set once by the controller. */
public class MessageFuture {

    public enum Result {
        UNSATISFIED, SUCCESS, SUCCESS_NO_REPLY, OFM_ERROR, EXCEPTION, TIMEOUT;

        public boolean isFailure() {
            return this == OFM_ERROR || this == EXCEPTION || this == TIMEOUT;
        }
    }

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Result result = Result.UNSATISFIED;
    private volatile OpenflowMessage reply;
    private volatile String problem;

    public void setSuccess(OpenflowMessage reply) {
        finish(reply == null ? Result.SUCCESS_NO_REPLY : Result.SUCCESS, reply, null);
    }

    public void setFailure(String problem) {
        finish(Result.OFM_ERROR, null, problem);
    }

    protected synchronized void finish(Result result, OpenflowMessage reply, String problem) {
        if (this.result == Result.UNSATISFIED) {
            this.reply = reply;
            this.problem = problem;
            this.result = result;
            done.countDown();
        }
    }

    public Result result() {
        return result;
    }

    public OpenflowMessage reply() {
        return reply;
    }

    public String problemString() {
        return problem;
    }

    public void await() throws InterruptedException {
        done.await();
    }

    public boolean await(long millis) throws InterruptedException {
        return done.await(millis, TimeUnit.MILLISECONDS);
    }
}
