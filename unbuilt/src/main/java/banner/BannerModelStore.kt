/*
 * Holds a process-wide BannerModel list; replaceAll installs a fresh copy, while clear2 empties
 * the current list in place, including lists that callers already hold.
 */
package banner

import java.util.concurrent.CopyOnWriteArrayList

internal abstract class BannerModelStore {
    companion object {
        @Volatile
        private var items = CopyOnWriteArrayList<BannerModel>()

        fun replaceAll(models: List<BannerModel>): List<BannerModel> {
            val fresh = CopyOnWriteArrayList(models)
            items = fresh
            return fresh
        }

        fun clear2() {
            items.clear()
        }

        fun models(): List<BannerModel> = items
    }
}
