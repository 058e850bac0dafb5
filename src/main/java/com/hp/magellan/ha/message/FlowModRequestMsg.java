package com.hp.magellan.ha.message;

import akka.actor.ActorRef;

import java.io.Serializable;
import java.util.LinkedList;

import lombok.Data;
import lombok.ToString;

/**
 * Message to request for a flow mod.
 * This message travels inside the HA subsystem.
 *
 * Contains a list of involved actorsPaths
 * and the particular flow mod to send. It is up to the receiver actor
 * (a RequestActor) to resolve the paths to the actors (local or remote)
 *
 */
@Data
@ToString
public class FlowModRequestMsg implements Serializable{

    private static final long serialVersionUID = -7196455843583270487L;


    private FlowModMsg flowModMsg;

    /**
     * Local targets are sent as actor references and watched; remote ones are sent only as paths.
     */
    private LinkedList<ActorRef> localDeviceActors;

    private LinkedList<String> remoteActorPaths;

    /**
     * Both lists start empty so the RequestActor can test isEmpty without null checks.
     */
    public FlowModRequestMsg(){
        localDeviceActors = new LinkedList<>();
        remoteActorPaths = new LinkedList<>();
    }
}
