/*
 * Puts an in-memory list in front of a PayloadDatabase so items that fail to insert wait in order
 * and are retried on the next offer. Only byte arrays and JSONObjects can be stored.
 */
package com.galdetor.analytics.database;

import com.galdetor.core.util.Logger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PendingQueue<T> {
    private final PayloadDatabase store;
    private List<T> items;
    private int capacity;

    public PendingQueue(PayloadDatabase store, int capacity) {
        this.store = store;
        this.items = new LinkedList<T>();
        this.capacity = capacity;
    }

    private boolean sendItem(T item) {
        boolean success = false;
        if (item instanceof byte[])
            success = store.insert((byte[]) item);
        else if (item instanceof JSONObject)
            success = store.insert((JSONObject) item);
        else
            Logger.fail("not supported data type");
        return success;
    }

    public synchronized T getItem(int i) {
        return items.get(i);
    }

    public synchronized void clear() {
        items.clear();
    }

    /**
     * Returns true if the item was stored or queued. Queued items are sent head first and the loop
     * stops at the first failure, then the new item is held back so order is kept. With capacity
     * 2, two items waiting and the store failing, the item is dropped and false returned.
     */
    public synchronized boolean offer(T item) {
        if (item == null)
            return false;

        // Flush queued items first; the new item is only stored if they all succeed.
        boolean sendResult = true;
        for (; items.size() > 0 && items.isEmpty() == false; ) {
            if ((sendResult = sendItem(items.get(0))) == false)
                break;
            items.remove(0);
        }

        if (sendResult)
            sendResult = sendItem(item);

        if (!sendResult) {
            String msg;
            if (items.size() < capacity) {
                sendResult = items.add(item);
                msg = this.store.tag + " queue size:" + items.size();
            } else {
                msg = "queue is full:" + items.size();
            }
            Logger.logWarnLevelError("DatabasePendingQueue", msg);
        }
        return sendResult;
    }

    /**
     * peek and poll only touch the list, not the store.
     */
    public synchronized T peek() {
        return (!items.isEmpty()) ? items.get(0) : null;
    }


    public synchronized boolean poll() {
        boolean result = !items.isEmpty();
        if (result) {
            items.remove(0);
        }
        return result;
    }

    public synchronized int size() {
        return items.size();
    }
}
