/*
 * Sends flow-mod messages to the local controller actor with an Akka ask and returns the reply as
 * a java.util.concurrent.Future. Before sending, it notifies the flow notifier service, and a
 * local-only request is rebuilt as a LocalFlowModMsg. The returned future blocks on the Scala
 * future; a failed FlowModResultMsg becomes a FlowServiceException, and on success the caller
 * receives null.
 */
package com.hp.magellan.ha;

import akka.actor.ActorSelection;
import akka.pattern.Patterns;

import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.api.FlowService;
import com.hp.magellan.ha.exceptions.FlowServiceException;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.magellan.ha.message.FlowModResultMsg;
import com.hp.magellan.ha.message.LocalFlowModMsg;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

@Component
public class FlowServiceImpl implements FlowService {

    private static final Logger log = LoggerFactory.getLogger(FlowServiceImpl.class);

    @Autowired
    private MagellanSystem mySystem;

    @Autowired
    private FlowNotifierService flowNotifierService;

    @Override
    public Future<Object> sendFlowMod(final FlowModMsg flowModMsg) {
        // The one-argument form is never local-only.
        return sendFlowMod(flowModMsg, false);
    }

    @Override
    public Future<Object> sendFlowMod(FlowModMsg flowModMsg, boolean localOnly) {

        // Notify about the flow modification before the flow is created
        flowNotifierService.notifyFMPreCreate(flowModMsg, localOnly);

        // Looked up by actor path on every call.
        ActorSelection controllerActor =
                mySystem.actorSelection("/user/controlleractor");

        log.debug("Sending flow mod message: {}, localOnly: {}, to local controller.", flowModMsg, localOnly);

        // Wrap local-only flow mods in a local flow mod message
        if (localOnly){
            // The LocalFlowModMsg type carries the local-only choice, because the localOnly flag
            // itself is not part of the message; the flow mod, dpid, app id and refreshable flag
            // are copied over unchanged.
            flowModMsg = new LocalFlowModMsg(flowModMsg.getFlowMod(),
                    flowModMsg.getDpid(),
                    flowModMsg.getAppId(),
                    flowModMsg.isRefreshable());
        }

        // The ask timeout is 300000 milliseconds, that is 300 seconds.
        return createMessageFuture(Patterns.ask(controllerActor, flowModMsg, 300000L));
    }

    private Future<Object> createMessageFuture(final scala.concurrent.Future<Object> result) {
        return new Future<Object>() {


            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Cancellation always throws; isCancelled correspondingly always reports false.
                throw new RuntimeException("cancel not supported");
            }

            @Override
            public Object get() throws InterruptedException, ExecutionException {

                try {
                    // Waits with no limit; the TimeoutException cannot pass through this method's
                    // signature, so it is wrapped in a RuntimeException.
                    return get(Duration.Inf());
                } catch (TimeoutException e) {
                    throw new RuntimeException(e);
                }

            }

            @Override
            public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return get(Duration.create(timeout, unit));
            }

            private Object get(Duration timeout) throws TimeoutException {
                FlowModResultMsg msg = null;
                try {
                    // A reply that is not a FlowModResultMsg raises a ClassCastException. That
                    // exception, like an interruption, is caught below and rethrown as a
                    // RuntimeException instead of the declared checked exceptions.
                    msg = (FlowModResultMsg)Await.result(result, timeout);
                } catch (TimeoutException e) {
                    // Rethrown unchanged so the timed get reports an expired wait as a
                    // TimeoutException.
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // A reply that reports failure is turned into an exception that carries the reply.
                if (!msg.isSuccess()) {
                    throw new FlowServiceException(msg);
                }

                // A successful reply yields null, so callers learn of success only by the absence
                // of an exception.
                return null;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                // True once the Scala future completes, whether it completed with a reply or with
                // a failure.
                return result.isCompleted();
            }
        };
    }
}
