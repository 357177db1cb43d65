// Stand-in for the Firebase Realtime Database (firebase-database is not served here): one
// in-memory tree per process. Callbacks are posted on the main thread, as Firebase does.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicLong

// Firebase's key order: integer keys first, in numeric order, then the others.
private val keyOrder = compareBy<String>({ it.toLongOrNull() == null }, { it.toLongOrNull() }, { it })

private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(TreeMap(keyOrder)) { it.key as String to copy(it.value) } else value

private val pushCount = AtomicLong()

private fun onMainThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class FirebaseDatabase private constructor() {
    internal val root = TreeMap<String, Any?>(keyOrder)

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(internal val database: FirebaseDatabase, internal val path: List<String>,
                                      private val orderedByValue: Boolean) {

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = synchronized(database) {
            var node: Any? = database.root
            for (key in path) node = (node as? Map<*, *>)?.get(key)
            DataSnapshot(path.lastOrNull(), copy(node), orderedByValue)
        }
        onMainThread { listener.onDataChange(snapshot) }
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path, false) {

    /**
     * The root gives an empty key in this stub, where Firebase gives null.
     */
    val key: String
        get() = path.lastOrNull().orEmpty()

    fun child(pathString: String) = DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    // Zero-padded time and counter, so keys sort in creation order.
    fun push() = child(String.format("-%013d%06d", System.currentTimeMillis(), pushCount.incrementAndGet() % 1000000))

    fun orderByValue() = Query(database, path, true)

    /**
     * Writes every "a/b/c" path of the map in one go, ServerValue.TIMESTAMP as the write time.
     */
    fun updateChildren(update: Map<String, Any>, listener: CompletionListener?) {
        val now = System.currentTimeMillis()
        synchronized(database) {
            for ((childPath, value) in update) {
                val keys = path + childPath.split('/').filter { it.isNotEmpty() }
                var node = database.root
                for (key in keys.dropLast(1)) {
                    // a leaf on the way is replaced by a node, as Firebase does
                    @Suppress("UNCHECKED_CAST")
                    node = node[key] as? TreeMap<String, Any?> ?: TreeMap<String, Any?>(keyOrder).also { node[key] = it }
                }
                // Numbers are kept as given here, so an Int comes back as an Int, while Firebase
                // reads whole numbers back as Long. ServerValue.TIMESTAMP is resolved only as a
                // whole value, not inside a nested map.
                node[keys.last()] = if (value == ServerValue.TIMESTAMP) now else copy(value)
            }
        }
        onMainThread { listener?.onComplete(null, this) }
    }

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference?)
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?, private val orderedByValue: Boolean = false) {

    fun exists() = value != null && value != emptyMap<String, Any?>()

    val children: Iterable<DataSnapshot>
        get() {
            val nodes = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()
            // Here every non-number sorts ahead of all numbers, by its text, whereas Firebase
            // orders numbers before strings and objects.
            return if (orderedByValue) nodes.sortedWith(compareBy({ (it.value as? Number)?.toDouble() }, { it.value.toString() })) else nodes
        }
}

class DatabaseError(val message: String?)

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}

object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
