package org.zenrodex.denotify.model;

import java.io.Serializable;

/**
 * An element of BlockedApp's history list. The list is only copied between apps, so the entry
 * carries no data of its own.
 */
public final class HistoryEntry implements Serializable {
}
