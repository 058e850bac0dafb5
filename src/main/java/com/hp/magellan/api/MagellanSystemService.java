package com.hp.magellan.api;

import java.util.Observer;

/**
 * Magellan system wrapper.
 */
public interface MagellanSystemService {
    /**
     * Adds observer to an object.
     *
     * @param o observer.
     */
    void addObserver(Observer o);

    /**
     * Removes observer from an object.
     *
     * @param o observer to remove.
     */
    void deleteObserver(Observer o);
}
