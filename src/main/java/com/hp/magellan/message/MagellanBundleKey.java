package com.hp.magellan.message;

/**
 * Keys of the texts in the MagellanMessages bundle; each constant's name is its key there.
 */
public enum MagellanBundleKey {
    /**
     * Renaming a constant changes the bundle key that format looks up.
     */
    NOT_FOUND,
    INTERNAL_ERROR,
    DUPLICATED_ENTITY,
    SAFE_SUBNET_DUPLICATED,
    ILLEGAL_OPERATION,
    ILLEGAL_PARAMETER,
    INVALID_PARAMETER,
    REQUIRED_PARAMETER,
    REACHED_MAXIMUM_ENTRIES,
    JSON_PARSE_ERROR
}
