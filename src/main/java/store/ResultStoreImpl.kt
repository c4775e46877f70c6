/*
 * Implements ResultStore, which has no members to provide.
 */
package store

class ResultStoreImpl : ResultStore
