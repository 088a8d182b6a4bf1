/*
 * Orders files by last-modified time in milliseconds, oldest first.
 */
package cn.belmedex.mtclab.wenxian

import java.io.File

class LastModifiedComparator<T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o1.lastModified(), o2.lastModified())
    }
}
