/*
 * Marker interface with no members; ResultStoreImpl implements it.
 */
package store

interface ResultStore
