/*
 * Builds a display list of project and chat nodes and filters it by which ancestor keys are open.
 * nodes returns every project as a flat root when there is no tree, the layout is not TREE, or the
 * tree is empty. In tree mode, tree entries whose project or conversation is missing from the
 * given lists are dropped. Projects absent from the tree are appended as roots.
 */
package com.selvalio.ags.data

/** Resolver tree↔node. Thuần, không phụ thuộc trạng thái UI. */
object ProjectManResolver {

    private fun nodesFlat(projects: List<AGSProject>): List<ProjectManNode> =
        projects.map {
            ProjectManNode("p:${it.id}", true, it.id, it.name, null, 0, false)
        }

    fun nodes(
        cfg: ProjectManConfig,
        projects: List<AGSProject>,
        convs: List<AGSConversation> = emptyList(),
        tree: TPTree?,
    ): List<ProjectManNode> {
        if (tree == null || cfg.layout != ProjectManConfig.Layout.TREE || tree.nodes.isEmpty()) {
            return nodesFlat(projects)
        }
        val pById = projects.associateBy { it.id }
        val cById = convs.associateBy { it.id }
        val flat = if (cfg.convs) TP.flatten(tree) else TP.projectOrder(tree)
        val out = ArrayList<ProjectManNode>(flat.size)
        for (f in flat) {
            if (f.k == "p") {
                val pr = pById[f.id] ?: continue
                out += ProjectManNode(f.key, true, f.id, pr.name, f.par, f.depth, f.hasChildren)
            } else if (f.k == "c") {
                val c = cById[f.id] ?: continue
                // A null or blank title falls back to the id, so conversation 42 becomes "chat
                // #42".
                val title = c.title?.takeIf { it.isNotBlank() } ?: "chat #${c.id}"
                out += ProjectManNode(
                    f.key, false, f.id, title, f.par, f.depth, false, c.projectID, c.agentID,
                )
            }
        }
        // vá dự án mồ côi (không có trong cây)
        val seen = HashSet<String>().apply { out.forEach { add(it.key) } }
        for (p in projects) {
            if ("p:${p.id}" !in seen) {
                out += ProjectManNode("p:${p.id}", true, p.id, p.name, null, 0, false)
            }
        }
        return out
    }

    /** Node hiện được theo `open`: mọi tổ tiên phải nằm trong `open`. */
    fun visible(nodes: List<ProjectManNode>, open: Set<String>): List<ProjectManNode> {
        val byKey = nodes.associateBy { it.key }
        return nodes.filter { n ->
            var par = n.parentKey
            var guard = 0
            var allOpen = true
            // The walk stops after 300 steps, so a parentKey cycle cannot loop forever. If a
            // parent key has no node in byKey, the walk ends and the node stays visible.
            while (par != null && guard < 300) {
                if (par !in open) { allOpen = false; break }
                par = byKey[par]?.parentKey
                guard++
            }
            allOpen
        }
    }
}
