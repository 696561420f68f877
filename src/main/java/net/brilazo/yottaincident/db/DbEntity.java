package net.brilazo.yottaincident.db;

/**
 * Marks a model kept in the local store. DbController stores any object; this only names the
 * ones meant to be stored.
 */
public interface DbEntity<T> {
}
