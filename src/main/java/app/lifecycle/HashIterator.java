/*
 * Fail-fast iterator that walks a CompactHashMap's slots by index, from 0 up to size - 1. next
 * checks the map's modCount against the copy taken at construction, and the ViewIterator's mode
 * picks a key, a MapEntry or a value. remove deletes the last returned key through the map.
 */
package app.lifecycle;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class HashIterator implements Iterator {

  public int expectedModCount;

  public final CompactHashMap map;

  public int nextIndex;
  public int lastIndex;

  public HashIterator(CompactHashMap map) {
    this.map = map;
    this.expectedModCount = map.modCount;
    // With an empty map nextIndex starts at -1, so hasNext is false from the outset.
    this.nextIndex = map.isEmpty() ? -1 : 0;
    this.lastIndex = -1;
  }

  @Override
  public boolean hasNext() {
    return nextIndex >= 0;
  }

  @Override
  public Object next() {
    if (map.modCount != this.expectedModCount) {
      throw new ConcurrentModificationException();
    }
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    int result = nextIndex;
    lastIndex = result;
    // The concrete view decides whether a key, an entry or a value is returned.
    ViewIterator view = (ViewIterator) this;
    CompactHashMap backing = view.backingMap;
    Object ret;
    switch (view.mode) {
      case 0:
        ret = backing.keys[result];
        break;
      case 1:
        ret = new MapEntry(backing, result);
        break;
      default:
        ret = backing.values[result];
        break;
    }
    nextIndex++;
    // With size 3, next returns indexes 0, 1 and 2, and after the third call nextIndex becomes -1.
    if (nextIndex >= map.size) {
      nextIndex = -1;
    }
    return ret;
  }

  @Override
  public void remove() {
    if (map.modCount != this.expectedModCount) {
      throw new ConcurrentModificationException();
    }
    if (!(lastIndex >= 0)) {
      throw new IllegalStateException(
          "no calls to next() since the last call to remove()");
    }
    // Raising the expected count by 32 keeps this iterator valid only if map.remove adds the same
    // 32 to modCount. Other iterators keep their old count and fail on their next call.
    this.expectedModCount += 32;
    map.remove(map.keys[lastIndex]);
    // Stepping back makes the next call read the vacated slot again. At the end of the walk, -1
    // becomes -2, which still means there is no next element.
    nextIndex--;
    lastIndex = -1;
  }
}
