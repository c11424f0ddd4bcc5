/*
 * Delivers captured files to a single listener, buffering them while none is set. The listener is
 * read or swapped under the lock but invoked only after the lock is released. setListener replays
 * buffered files in arrival order, and after clearListener, files buffer again.
 */
package expo.modules.openwith

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Native buffering/store for shared files.
 *
 * Captured files are buffered until JS subscribes.
 */
internal object OpenWithStore {
  private val lock = ReentrantLock()
  private val buffer: MutableList<OpenWithFile> = mutableListOf()
  private var listener: ((OpenWithFile) -> Unit)? = null

  fun enqueue(file: OpenWithFile) {
    val dispatch: ((OpenWithFile) -> Unit)? = lock.withLock {
      val l = listener
      if (l == null) {
        buffer.add(file)
      }
      l
    }
    dispatch?.invoke(file)
  }

  fun setListener(listener: (OpenWithFile) -> Unit) {
    val pending = lock.withLock {
      this.listener = listener
      val p = buffer.toList()
      buffer.clear()
      p
    }
    for (f in pending) {
      listener(f)
    }
  }

  fun clearListener() {
    lock.withLock {
      listener = null
    }
  }
}
