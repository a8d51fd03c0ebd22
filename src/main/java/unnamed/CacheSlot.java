/*
 * Holds a Vector of items, keeping the caller's reference rather than a copy, and rejects a null
 * request id at construction.
 */
package unnamed;

import java.util.Vector;

public final class CacheSlot
{
    public boolean ready;
    public Vector items;

//---------------------------------------------------------------------------------

public CacheSlot(Integer requestId, Vector items)
{
    requestId.intValue(); // fails on a null id

    Thread.currentThread();

    this.items = items;
}
}
