/*
 * Declares an empty public final class with no members of its own.
 */
package it.taltavo.operatori;

public final class ConnectedWorkspace$$ExternalSyntheticBackport0 {}
