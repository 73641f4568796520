package com.selvalio.ags.data

/**
 * Tìm kiếm qua cây phả hệ NGAY TRONG thư mục: liệt kê hội thoại của mọi thư mục con, cháu, chắt… (duyệt theo
 * chiều sâu), rồi trộn kết quả vào ô tìm kiếm. Tối đa [MAX_DESCENDANTS] thư mục con mỗi lần.
 *
 * Bị ghìm bởi trần số thư mục con và độ sâu [MAX_DEPTH], nên không bung vô hạn.
 * Thuần (không Compose, không mạng) — fetcher do bên gọi truyền vào; test được độc lập.
 */
object RecursiveSearch {
    /** Trần số thư mục con được duyệt. */
    const val MAX_DESCENDANTS = 60

    /** Trần độ sâu (phả con → cháu → chắt), chống vòng lặp nếu dữ liệu lỗi trỏ vòng. */
    const val MAX_DEPTH = 64

    /** Một hội thoại con của 1 thư mục con. */
    data class DescendantConv(val conv: AGSConversation, val folder: String)

    /**
     * Liệt kê phả: duyệt theo chiều sâu mọi thư mục con của [rootId]; [childrenOf] trả phả con trực tiếp của 1 id.
     * Trả mỗi thư mục tối đa 1 lần, cap ở [maxCount], độ sâu ≤ [maxDepth].
     */
    fun descendantProjects(
        rootId: Int,
        childrenOf: (Int) -> List<AGSProject>,
        maxCount: Int = MAX_DESCENDANTS,
        maxDepth: Int = MAX_DEPTH,
    ): List<AGSProject> {
        val out = mutableListOf<AGSProject>()
        /**
         * Seeding with the root means a child that lists the root again is skipped, which cuts
         * cycles back to the start.
         */
        val seen = hashSetOf(rootId)
        val stack = ArrayDeque<Pair<Int, Int>>()  // (id, độ sâu)
        val rootKids = childrenOf(rootId)
        /**
         * Pushing in reverse lets removeLast pop children in their listed order, so the output is
         * a pre-order walk.
         */
        for (k in rootKids.asReversed()) if (seen.add(k.id)) stack.addLast(k.id to 1)
        val byId = HashMap<Int, AGSProject>()
        /**
         * The stack carries only ids, and byId maps each pushed id back to its project.
         */
        rootKids.forEach { byId[it.id] = it }
        /**
         * At most maxCount projects are returned. With 0 the result is empty, though the root's
         * children are still fetched.
         */
        while (stack.isNotEmpty() && out.size < maxCount) {
            val (id, depth) = stack.removeLast()
            val proj = byId[id] ?: continue
            out.add(proj)
            // A node at maxDepth is returned, but its children are never fetched.
            if (depth >= maxDepth) continue
            for (c in childrenOf(id).asReversed()) {
                byId[c.id] = c
                if (seen.add(c.id)) stack.addLast(c.id to depth + 1)
            }
        }
        return out
    }

    /**
     * Liệt kê hội thoại mọi thư mục con (đa cấp). [childrenOf] = phả con, [convsOf] = danh sách hội
     * thoại của 1 thư mục.
     */
    fun descendantConvs(
        rootId: Int,
        childrenOf: (Int) -> List<AGSProject>,
        convsOf: (Int) -> List<AGSConversation>,
    ): List<DescendantConv> {
        val out = mutableListOf<DescendantConv>()
        for (d in descendantProjects(rootId, childrenOf)) {
            // A blank name becomes "#id" so the folder still shows, since subtitleFor drops blank
            // folders.
            val name = d.name.ifBlank { "#${d.id}" }
            // A conversation under several folders is added once per folder, and poolForSearch
            // removes the repeats.
            for (c in convsOf(d.id)) out.add(DescendantConv(c, name))
        }
        return out
    }

    /**
     * Dòng phụ của một dòng kết quả. Khi ĐANG tìm kiếm mà hội thoại có thư mục trong [folderByConv]
     * (đến từ duyệt đa cấp) thì ghi thêm "· trong <tên thư mục>" để người dùng biết phòng này ở đâu. Thuần.
     */
    fun subtitleFor(convId: Int, searching: Boolean, folderByConv: Map<Int, String>): String {
        val folder = if (searching) folderByConv[convId] else null
        // For example, conv 7 in "Docs" while searching gives "#7 · trong Docs", otherwise "#7".
        return if (folder.isNullOrBlank()) "#$convId" else "#$convId · trong $folder"
    }

    /**
     * Kho hội thoại cho LỤC TÌM KIẾM cục bộ: khi đang tìm, gộp các hội thoại con-cháu (đã duyệt
     * đa cấp [descendants]) vào danh sách đang xem, khử trùng theo id (giữ bản của [visibleShown]).
     * Khi không tìm, trả nguyên [visibleShown] để lọc như cũ. Thuần — test độc lập.
     */
    fun poolForSearch(
        visibleShown: List<AGSConversation>,
        descendants: List<DescendantConv>,
        searching: Boolean,
    ): List<AGSConversation> {
        if (!searching || descendants.isEmpty()) return visibleShown
        // Seeding with visible ids keeps the visible copy, and among descendants the first
        // occurrence wins.
        val seen = visibleShown.mapTo(HashSet()) { it.id }
        val extra = ArrayList<AGSConversation>()
        for (d in descendants) {
            if (seen.add(d.conv.id)) extra.add(d.conv)
        }
        // Visible order is kept, and extras follow in descendant order.
        return visibleShown + extra
    }
}
