/*
 * Delivers shared text payloads to one listener, queuing them while none is set. setListener swaps
 * in the callback and empties the queue under the lock, then replays the payloads in arrival order
 * outside it. A second call replaces the first listener, and clearListener resumes queuing.
 */
package expo.modules.openwith

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Native buffering/store for shared text.
 */
internal object OpenWithTextStore {
  private val lock = ReentrantLock()
  private val buffer: MutableList<OpenWithSharedText> = mutableListOf()
  private var listener: ((OpenWithSharedText) -> Unit)? = null

  fun enqueue(payload: OpenWithSharedText) {
    val dispatch: ((OpenWithSharedText) -> Unit)? = lock.withLock {
      val l = listener
      if (l == null) {
        buffer.add(payload)
      }
      l
    }
    dispatch?.invoke(payload)
  }

  fun setListener(listener: (OpenWithSharedText) -> Unit) {
    val pending = lock.withLock {
      this.listener = listener
      val p = buffer.toList()
      buffer.clear()
      p
    }
    for (p in pending) {
      listener(p)
    }
  }

  fun clearListener() {
    lock.withLock {
      listener = null
    }
  }
}
