package app.keyexchange.impl;

/**
 * The CompatBase class is the base of the API compatibility helper classes.
 */
class CompatBase {
}
