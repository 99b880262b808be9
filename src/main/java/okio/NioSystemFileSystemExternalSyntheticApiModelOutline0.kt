/*
 * Static helpers that each make one platform call: create a CloseGuard, read a ClassValue cache,
 * or build java.nio.file exceptions for a general failure, a detected file system loop or a
 * missing file. The two empty methods do nothing, and nothing is kept between calls.
 */
package okio

import android.util.CloseGuard
import java.nio.file.FileSystemException
import java.nio.file.FileSystemLoopException
import java.nio.file.NoSuchFileException

object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun newCloseGuard(): CloseGuard {
    return CloseGuard()
  }

  @JvmStatic
  fun classValueGet(cache: ClassValue<*>, klass: Class<*>?): Any? {
    // ClassValue computes the value for a class once, then returns that same cached value on later
    // lookups.
    return cache[klass]
  }

  @JvmStatic
  fun newFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
    return FileSystemException(file, other, reason)
  }

  @JvmStatic
  fun newFileSystemLoopException(file: String?): FileSystemLoopException {
    return FileSystemLoopException(file)
  }

  @JvmStatic
  fun newNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
    return NoSuchFileException(file, other, reason)
  }

  // Empty stub.
  @JvmStatic
  fun noOp() {
  }

  // Empty stub.
  @JvmStatic
  fun noOpAlternate() {
  }
}
