/*
 * Cleans, orders and edits a tree of "p" (project) and "c" (conversation) nodes. The tree is
 * stored as a flat list of nodes, each with a parent key and a sibling order o. Raw JSON passes
 * through sanitizeJson, then sanitize (filtering), then fixStructure (repairing links), then
 * normalize (renumbering o). The edit operations all build and return a new TPTree, most with a
 * changed flag; reparent is the shared move step behind step, attachProject and applyOps. canDrop
 * guards every move: only projects can be parents, and conversations cannot sit at the root. The
 * object holds no state.
 */
package com.selvalio.ags.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chuẩn hoá cây dự án/hội thoại: sanitize/normalize/query + ops tree (step/merge/mutate) + encode/decode + validate.
 * Schema gọn: {"v":1,"nodes":[{k,id,par,o}]}.
 */
object TP {

    /**
     * MAX_NODES caps how many nodes sanitizeJson and sanitize keep. MAX_DEPTH is enforced by
     * fixStructure. MAX_O bounds the o values sanitize accepts, and applyOps uses it to append a
     * new node last.
     */
    const val MAX_NODES = 5000
    const val MAX_DEPTH = 256
    const val MAX_O = 1_000_000

    enum class Dir { UP, DOWN, LEFT, RIGHT }
    /**
     * In mergeHost, projectId becomes the conversation's parent only if that project is in the
     * merged tree; otherwise the conversation goes to the root.
     */
    data class HostConv(val id: Int, val projectId: Int?)

    // ---- validate (anti-corruption nghiêm) ----
    fun isKey(s: String): Boolean {
        /**
         * Examples: "p:12" is accepted. "p:012" fails the round-trip check, "p:0" fails the lower
         * bound, "x:1" fails the kind check, and "p:1:2" fails the split-size check.
         */
        val p = s.split(':'); if (p.size != 2) return false
        if (p[0] != "p" && p[0] != "c") return false
        val n = p[1].toIntOrNull() ?: return false
        return n >= 1 && n.toString() == p[1]
    }

    // ---- encode/decode gọn ----
    fun encode(tree: TPTree): JSONObject {
        val arr = JSONArray()
        for (n in tree.nodes) arr.put(JSONObject().apply {
            // A null parent is written as JSONObject.NULL so the field stays present;
            // sanitizeJson's String cast reads it back as null.
            put("k", n.k); put("id", n.id); put("par", n.par ?: JSONObject.NULL); put("o", n.o)
        })
        return JSONObject().put("v", tree.v).put("nodes", arr)
    }
    fun encodeString(tree: TPTree): String = encode(tree).toString()

    /** JSON thô → TPTree sạch. Rỗng/không parse được/sai phiên bản → cây rỗng; số chỉ nhận Int/Long. */
    fun sanitizeJson(raw: String?): TPTree {
        if (raw.isNullOrBlank()) return TPTree()
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return TPTree()
        return sanitizeJson(obj)
    }

    fun sanitizeJson(obj: JSONObject?): TPTree {
        if (obj == null) return TPTree()
        // The version must be an integer JSON value; a double such as 1.0 yields an empty tree.
        val v = when (val vAny = obj.opt("v")) { is Int -> vAny; is Long -> vAny.toInt(); else -> return TPTree() }
        if (v != 1) return TPTree()
        val arr = obj.optJSONArray("nodes") ?: return TPTree(1, emptyList())
        val raw = ArrayList<TPNode>(arr.length().coerceAtMost(MAX_NODES))
        for (i in 0 until arr.length()) {
            // The cap counts only accepted entries; skipped entries do not use it up.
            if (raw.size >= MAX_NODES) break
            val x = arr.optJSONObject(i) ?: continue
            val k = x.opt("k") as? String ?: continue
            // Entries without an integer id are dropped. A non-string parent becomes null (root),
            // and a missing or non-integer o becomes 0.
            val id = when (val idAny = x.opt("id")) { is Int -> idAny; is Long -> idAny.toInt(); else -> continue }
            val par: String? = x.opt("par") as? String
            val o = when (val oAny = x.opt("o")) { is Int -> oAny; is Long -> oAny.toInt(); else -> 0 }
            raw.add(TPNode(k, id, par, o))
        }
        // Parsed nodes go through the same sanitize path as in-memory trees.
        return sanitize(TPTree(v, raw))
    }

    // ---- sanitize / normalize ----
    fun sanitize(raw: TPTree): TPTree {
        if (raw.v != 1) return TPTree()
        val out = ArrayList<TPNode>(raw.nodes.size.coerceAtMost(MAX_NODES))
        val seen = HashSet<String>()
        for (n in raw.nodes) {
            if (out.size >= MAX_NODES) break
            if ((n.k != "p" && n.k != "c") || n.id < 1) continue
            // For a duplicate key the first occurrence wins and later ones are dropped.
            if (!seen.add(n.key)) continue
            // A malformed parent key makes the node a root. A well-formed key that names a missing
            // node is handled in fixStructure.
            val par = n.par?.takeIf { isKey(it) }
            // An out-of-range o is reset to 0; normalize renumbers afterwards, so o only sets
            // relative order.
            val o = if (n.o in 0..MAX_O) n.o else 0
            out.add(TPNode(n.k, n.id, par, o))
        }
        return normalize(TPTree(1, fixStructure(out)))
    }

    /** Bỏ cha không tồn tại + phá chu trình (cha = chính mình / vòng / quá sâu) → node thành gốc. Iterative-DFS. */
    fun fixStructure(nodes: List<TPNode>): List<TPNode> {
        val ns = nodes.toMutableList()
        val idx = HashMap<String, Int>(ns.size * 2)
        for (i in ns.indices) idx[ns[i].key] = i
        // First pass: a node whose parent is missing or is itself becomes a root.
        for (i in ns.indices) {
            val p = ns[i].par
            if (p != null && (idx[p] == null || p == ns[i].key)) ns[i] = ns[i].copy(par = null)
        }
        // state 1 marks nodes on the current upward walk, and 2 marks finished nodes. Depth counts
        // a root as 1.
        val state = HashMap<String, Int>(ns.size * 2) // 1=đang-đi 2=đã-tính
        val depth = HashMap<String, Int>(ns.size * 2)
        for (s in ns.indices) {
            val path = ArrayList<Int>()
            var cur: Int? = s
            // Walk upward from s, collecting nodes until reaching a root or a node whose depth is
            // known. Seeing a node already marked 1 means the walk looped back, so that node is
            // cut loose as a root.
            while (cur != null && depth[ns[cur].key] == null) {
                val c = cur; val ck = ns[c].key
                if (state[ck] == 1) { ns[c] = ns[c].copy(par = null); break }
                state[ck] = 1; path.add(c)
                cur = ns[c].par?.let { idx[it] }
            }
            // Depths are then assigned top-down along the collected path, starting from the depth
            // where the walk stopped.
            var d = cur?.let { depth[ns[it].key] } ?: 0
            for (i in path.asReversed()) {
                d += 1
                // Example: in a 300-node chain the node at depth 257 becomes a root, leaving
                // chains of 256 and 44.
                if (d > MAX_DEPTH) { ns[i] = ns[i].copy(par = null); d = 1 }
                depth[ns[i].key] = d; state[ns[i].key] = 2
            }
        }
        return ns
    }

    /**
     * id and then k break ties in o, so the order is deterministic.
     */
    fun sorted(list: List<TPNode>): List<TPNode> =
        list.sortedWith(compareBy<TPNode> { it.o }.thenBy { it.id }.thenBy { it.k })

    fun childrenMap(nodes: List<TPNode>): Map<String, List<TPNode>> {
        val m = HashMap<String, MutableList<TPNode>>()
        // Roots are grouped under the empty-string key.
        for (n in nodes) m.getOrPut(n.par ?: "") { ArrayList() }.add(n)
        return m.mapValues { sorted(it.value) }
    }
    fun normalize(tree: TPTree): TPTree {
        val m = childrenMap(tree.nodes); val newO = HashMap<String, Int>(tree.nodes.size * 2)
        // Example: siblings (o 5, id 3), (o 5, id 1) and (o 9, id 2) get o 1, 0 and 2. The node
        // list order itself is unchanged.
        for ((_, arr) in m) for ((i, n) in arr.withIndex()) newO[n.key] = i
        return TPTree(1, tree.nodes.map { it.copy(o = newO[it.key] ?: 0) })
    }

    /** Duyệt sâu trước, cha trước con, an toàn khi cây cực sâu (dùng ngăn xếp, không đệ quy). */
    fun flatten(tree: TPTree): List<TPFlat> {
        val m = childrenMap(tree.nodes)
        val out = ArrayList<TPFlat>(tree.nodes.size)
        // Children are pushed in reverse so the first child is popped first, giving a pre-order
        // listing. Only nodes reachable from a root are emitted.
        val stack = ArrayDeque<Pair<TPNode, Int>>()
        val roots = m[""] ?: emptyList()
        for (i in roots.indices.reversed()) stack.addLast(roots[i] to 0)
        while (stack.isNotEmpty()) {
            val (n, depth) = stack.removeLast()
            val kids = m[n.key] ?: emptyList()
            out.add(TPFlat(n.key, n.k, n.id, n.par, depth, kids.isNotEmpty()))
            for (i in kids.indices.reversed()) stack.addLast(kids[i] to depth + 1)
        }
        return out
    }

    /** Chỉ giữ dự án (key p); cha là dự án gần nhất phía trên, không có thì thành gốc. */
    fun projectOrder(tree: TPTree): List<TPFlat> {
        val by = byKey(tree)
        val ps = ArrayList<TPNode>()
        for (n in tree.nodes) {
            if (n.k != "p") continue
            // Climb past conversation ancestors to the nearest project; the counter g stops a
            // cyclic chain.
            var par = n.par; var g = 0
            while (par != null && g < tree.nodes.size) {
                val pn = by[par] ?: break
                if (pn.k == "p") break
                par = pn.par; g++
            }
            // If the climb ended on a missing node or hit the guard, par may not be a project, so
            // the node becomes a root.
            val validPar = par?.takeIf { by[it]?.k == "p" }
            ps.add(TPNode("p", n.id, validPar, n.o))
        }
        return flatten(normalize(TPTree(1, fixStructure(ps))))
    }

    /** Ghép tree với danh sách dự án/hội thoại của Host (gộp tree, không mất nhánh). Trả (newTree, changed). */
    fun mergeHost(tree: TPTree, projects: List<Int>, convs: List<HostConv>?): Pair<TPTree, Boolean> {
        val pSet = HashSet<String>(); for (p in projects) pSet.add("p:$p")
        // A null convs means the host's conversations are unknown, so exists treats every
        // conversation key as present.
        val cSet: HashSet<String>? = convs?.mapTo(HashSet()) { "c:${it.id}" }
        fun exists(key: String): Boolean = if (key.startsWith("p:")) pSet.contains(key) else (cSet?.contains(key) ?: true)
        val by = byKey(tree)
        fun nearest(start: String?): String? {
            var par = start; var g = 0
            // Returns start itself or its closest ancestor the host still has. Children of a
            // removed node therefore move up instead of being dropped.
            while (par != null && g <= tree.nodes.size) { if (exists(par)) return par; par = by[par]?.par; g++ }
            return null
        }
        val kept = ArrayList<TPNode>()
        for (n in tree.nodes) if (exists(n.key)) kept.add(TPNode(n.k, n.id, nearest(n.par), n.o))
        val have = HashSet<String>(); for (n in kept) have.add(n.key)
        val maxO = HashMap<String, Int>()
        // The highest o per parent lets add append new nodes after the existing ones.
        for (n in kept) { val pk = n.par ?: ""; maxO[pk] = maxOf(maxO[pk] ?: -1, n.o) }
        fun add(k: String, id: Int, par: String?) {
            val pk = par ?: ""; val o = (maxO[pk] ?: -1) + 1; maxO[pk] = o
            kept.add(TPNode(k, id, par, o)); have.add("$k:$id")
        }
        // Missing projects are appended at the root in ascending id order. Conversations follow,
        // also in id order.
        for (p in projects.sorted()) if (!have.contains("p:$p")) add("p", p, null)
        if (convs != null) for (c in convs.sortedBy { it.id }) {
            if (have.contains("c:${c.id}")) continue
            val pk = c.projectId?.let { "p:$it" }
            if (pk != null && have.contains(pk)) add("c", c.id, pk) else add("c", c.id, null)
        }
        val merged = normalize(TPTree(1, fixStructure(kept)))
        // Compared against the normalized input, so differences in o numbering alone do not count
        // as a change.
        return merged to (merged != normalize(tree))
    }

    fun byKey(tree: TPTree): Map<String, TPNode> {
        val m = LinkedHashMap<String, TPNode>(tree.nodes.size * 2)
        // For duplicate keys the first node wins; insertion order is kept.
        for (n in tree.nodes) if (!m.containsKey(n.key)) m[n.key] = n
        return m
    }
    fun isDescendant(tree: TPTree, key: String, of: String): Boolean {
        val m = byKey(tree); var cur: TPNode? = m[key]; var g = 0
        // Returns true only if of is a proper ancestor of key. The counter g stops cyclic chains.
        while (cur != null && cur.par != null && g <= tree.nodes.size) {
            val p = cur.par ?: break
            if (p == of) return true; cur = m[p]; g++
        }
        return false
    }
    fun canDrop(tree: TPTree, key: String, newParent: String?): Boolean {
        val m = byKey(tree); val n = m[key] ?: return false
        if (newParent == key) return false
        if (newParent != null) {
            // The target must exist, be a project, and not lie inside the moved node; for example,
            // p:1 cannot move under its own child p:2. Dropping at the root is refused for
            // conversations.
            val t = m[newParent]; if (t == null || t.k != "p") return false
            if (isDescendant(tree, newParent, key)) return false
        } else if (n.k == "c") return false
        return true
    }

    fun reparent(tree: TPTree, key: String, newParent: String?, before: String?): Pair<TPTree, Boolean> {
        if (!canDrop(tree, key, newParent)) return tree to false
        val nodes = tree.nodes.toMutableList()
        val i = nodes.indexOfFirst { it.key == key }; if (i < 0) return tree to false
        // The destination siblings exclude the moved node. It is inserted before the before node,
        // or at the end if before is null or not found.
        val sibs = sorted(nodes.filter { it.par == newParent && it.key != key }).toMutableList()
        var at = sibs.size
        if (before != null) { val idx = sibs.indexOfFirst { it.key == before }; if (idx >= 0) at = idx }
        nodes[i] = nodes[i].copy(par = newParent)
        sibs.add(at, nodes[i])
        // Only destination siblings get fresh o values here; normalize then closes the gap left at
        // the old parent.
        for ((k, s) in sibs.withIndex()) { val j = nodes.indexOfFirst { it.key == s.key }; if (j >= 0) nodes[j] = nodes[j].copy(o = k) }
        return normalize(TPTree(1, nodes)) to true
    }

    fun attachProject(tree: TPTree, id: Int, parent: Int): Pair<TPTree, Boolean> {
        val key = "p:$id"
        val full = if (byKey(tree)[key] == null)
            // A missing project is first added at the root via mergeHost; convs null keeps all
            // conversations. If the move fails, the original tree is returned, not the merged one.
            mergeHost(tree, tree.nodes.filter { it.k == "p" }.map { it.id } + id, null).first else tree
        val r = reparent(full, key, "p:$parent", null)
        return if (r.second) r else tree to false
    }

    fun step(tree: TPTree, key: String, dir: Dir): Pair<TPTree, Boolean> {
        val m = byKey(tree); val n = m[key] ?: return tree to false
        val cm = childrenMap(tree.nodes); val sibs = cm[n.par ?: ""] ?: emptyList()
        val i = sibs.indexOfFirst { it.key == key }; if (i < 0) return tree to false
        when (dir) {
            Dir.UP, Dir.DOWN -> {
                val j = if (dir == Dir.UP) i - 1 else i + 1; if (j < 0 || j >= sibs.size) return tree to false
                // Example: for siblings [a,b,c,d], DOWN on b targets c and uses d as before,
                // giving [a,c,b,d]. UP uses the previous sibling as before.
                val before = if (dir == Dir.UP) sibs[j].key else sibs.getOrNull(j + 1)?.key
                return reparent(tree, key, n.par, before)
            }
            Dir.LEFT -> { val p = n.par ?: return tree to false; val pn = m[p] ?: return tree to false
                val gp = pn.par; val gs = cm[gp ?: ""] ?: emptyList(); var i2 = gs.indexOfFirst { it.key == p }
                // Moves the node to its grandparent level, right after its former parent. If the
                // parent is not found there, the node goes to the end.
                if (i2 < 0) i2 = gs.size - 1; val before = gs.getOrNull(i2 + 1)?.key; return reparent(tree, key, gp, before) }
            // Nests the node as the last child of the nearest preceding project sibling; with no
            // such sibling the step fails.
            Dir.RIGHT -> for (j in i - 1 downTo 0) if (sibs[j].k == "p") return reparent(tree, key, sibs[j].key, null)
        }
        return tree to false
    }
    /**
     * Runs the full move and keeps only the flag.
     */
    fun canStep(tree: TPTree, key: String, dir: Dir): Boolean = step(tree, key, dir).second

    fun removeNode(tree: TPTree, key: String): TPTree {
        val me = byKey(tree)[key] ?: return tree
        val nodes = tree.nodes.toMutableList()
        val sibs = sorted(nodes.filter { it.par == me.par }).toMutableList()
        // If the node is not found among the siblings, its children are appended at the end.
        var i = sibs.indexOfFirst { it.key == key }; if (i < 0) i = sibs.size
        // The removed node's children take its slot among its siblings, in their own order.
        // Example: [a,x,b] with x's children [k1,k2] becomes [a,k1,k2,b].
        val kids = sorted(nodes.filter { it.par == key }).map { it.copy(par = me.par) }
        if (i < sibs.size) sibs.removeAt(i)
        sibs.addAll(minOf(i, sibs.size), kids)
        val order = HashMap<String, Int>(sibs.size * 2); for ((k, c) in sibs.withIndex()) order[c.key] = k
        // Nodes outside the merged sibling list keep their previous o.
        val kept = nodes.filter { it.key != key }.map { c -> val s = if (c.par == key) me.par else c.par; val o = order[c.key] ?: c.o; c.copy(par = s, o = o) }
        return normalize(TPTree(1, kept))
    }

    fun opFromTree(tree: TPTree, key: String): TPOp? {
        val n = byKey(tree)[key] ?: return null
        val m = childrenMap(tree.nodes); val sibs = m[n.par ?: ""] ?: emptyList()
        val i = sibs.indexOfFirst { it.key == key }.coerceAtLeast(0)
        // The node's preceding sibling becomes after; the first child gets null, which applyOps
        // reads as "place first".
        return TPOp("put", key, n.par, if (i > 0) sibs[i - 1].key else null)
    }

    fun applyOps(tree: TPTree, ops: List<TPOp>): TPTree {
        var cur = normalize(tree)
        for (op in ops) {
            // Ops with malformed keys are skipped, and op types other than del and put are
            // ignored.
            if (!isKey(op.key)) continue
            if (op.t == "del") { cur = removeNode(cur, op.key); continue }
            if (op.t == "put") {
                val existing = byKey(cur)
                var par = op.par; if (par != null && existing[par] == null) par = null
                if (existing[op.key] == null) {
                    val k = op.key.substring(0, 1); val id = op.key.substring(2).toIntOrNull() ?: 0
                    // A missing node is created at the root with o = MAX_O, so normalize places it
                    // last there.
                    cur = normalize(TPTree(1, cur.nodes + TPNode(k, id, null, MAX_O)))
                }
                // A parent that is unknown or refused by canDrop becomes null. A conversation sent
                // to the root is then refused by reparent, but a node just created stays in place.
                if (par != null && !canDrop(cur, op.key, par)) par = null
                val sibs = (childrenMap(cur.nodes)[par ?: ""] ?: emptyList()).filter { it.key != op.key }
                var before = sibs.firstOrNull()?.key
                // With after null the node goes first. With after given but not found, before
                // becomes null and the node goes last.
                if (op.after != null) { val i = sibs.indexOfFirst { it.key == op.after }; before = if (i >= 0) sibs.getOrNull(i + 1)?.key else null }
                val r = reparent(cur, op.key, par, before)
                if (r.second) cur = r.first
            }
        }
        return cur
    }
}
