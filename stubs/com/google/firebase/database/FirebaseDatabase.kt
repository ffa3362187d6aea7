// Small working replacement for the Firebase Realtime Database (not served here): an in-memory tree
// for each database URL, with no network (the URL is only a name). A value listener gets the value
// at its path (a Map of the children, or null) when it is added and again after each write at, above
// or below that path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()
    private val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, path.split("/").filter { it.isNotEmpty() })

    internal fun read(path: List<String>): Any? {
        val node = path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
        // A node with no children does not exist.
        return if (node is Map<*, *>) node.takeIf { it.isNotEmpty() }?.let { HashMap(it) } else node
    }

    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[key] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = tree(value)
        // Listeners run synchronously inside setValue; the real database calls them later on the
        // main thread.
        listeners.toList().filter { (at, _) -> at.take(path.size) == path || path.take(at.size) == at }
            .forEach { (at, listener) -> listener.onDataChange(DataSnapshot(read(at))) }
    }

    /**
     * Values are kept as given, so an Int stays an Int; the real database returns whole numbers as
     * Long.
     */
    private fun tree(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(HashMap()) { it.key.toString() to tree(it.value) } else value

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        listener.onDataChange(DataSnapshot(read(path)))
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        listeners.remove(path to listener)
    }

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(url: String) = instances.getOrPut(url) { FirebaseDatabase() }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {
    fun addValueEventListener(listener: ValueEventListener) = listener.also { database.listen(path, it) }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)

    fun setValue(value: Any?) = database.write(path, value)
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DataSnapshot(val value: Any?)

class DatabaseError(val message: String) {
    fun toException() = RuntimeException(message)
}
