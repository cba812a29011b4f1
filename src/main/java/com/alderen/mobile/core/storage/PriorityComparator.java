/*
 * Orders QueueItems so that higher priority comes first. compare returns qi1's priority minus
 * qi0's, so 5 against 2 gives -3, which places the item with priority 5 ahead. Both priorities
 * widen from short to int, so the subtraction cannot overflow.
 */
package com.alderen.mobile.core.storage;

import com.b.a.a.queue.QueueItem;

import java.util.Comparator;

/**
 * 优先级比较器
 *
 */
class PriorityComparator implements Comparator {

  final LocalMessageQueue owner;

  PriorityComparator(LocalMessageQueue owner) {
    this.owner = owner;
  }

  public int comparePriority(QueueItem qi0, QueueItem qi1) {
    return qi1.getPriority() - qi0.getPriority();
  }

  @Override
  public int compare(Object qi0, Object qi1) {
    return comparePriority((QueueItem) qi0, (QueueItem) qi1);
  }
}
