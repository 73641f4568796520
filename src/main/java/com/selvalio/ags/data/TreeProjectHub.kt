package com.selvalio.ags.data

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-target cache of the project tree.
 *
 * Singleton keyed by [ConvTarget.cacheKey]. [sync] merges the freshly-fetched
 * host projects into the shared store, bumps [stamp], and returns the projects
 * in tree order.
 */
object TreeProjectHub {
  private val _stamp = MutableStateFlow(0)
  val stamp: StateFlow<Int> = _stamp.asStateFlow()

  private val stores = ConcurrentHashMap<String, TreeProjectStore>()
  private val depthByKey = ConcurrentHashMap<String, Map<Int, Int>>()
  /** parent project id (0 = root) → child project ids in tree order. */
  private val childrenByKey = ConcurrentHashMap<String, Map<Int, List<Int>>>()
  private val lastProbeMs = ConcurrentHashMap<String, Long>()
  private val probing = ConcurrentHashMap.newKeySet<String>()

  /**
   * 2 * 60 * 1000 = 120000 ms. A target whose probe found no tree is not probed again until this
   * much time has passed.
   */
  const val REPROBE_MS = 2 * 60 * 1000L

  fun store(target: ConvTarget): TreeProjectStore? = stores[target.cacheKey]
  fun isEnabled(target: ConvTarget): Boolean = stores.containsKey(target.cacheKey)
  /**
   * Projects outside the cached tree, and targets with no tree, report depth 0.
   */
  fun depth(target: ConvTarget, projectId: Int): Int =
    depthByKey[target.cacheKey]?.get(projectId) ?: 0

  /**
   * Immediate sub-projects of [of] (null = roots) from the cached tree, in tree
   * order, mapped onto [inProjects]. `null` when there's no tree yet.
   */
  fun subProjects(target: ConvTarget, of: Int?, inProjects: List<AGSProject>): List<AGSProject>? {
    val kids = childrenByKey[target.cacheKey] ?: return null
    val byId = inProjects.associateBy { it.id }
    // A null [of] reads the root bucket, key 0, which [refresh] fills with top-level projects.
    return (kids[of ?: 0].orEmpty()).mapNotNull { byId[it] }
  }

  /**
   * Ancestor ids of [of], walking UP from its parent to the root (nearest
   * parent first). Empty when [of] is at the root. Bounded + cycle-safe
   * (a corrupt tree can't loop). Built from [childrenByKey]; the walk stops at
   * the first parent not present in [inProjects].
   */
  fun ancestors(target: ConvTarget, of: Int, inProjects: List<AGSProject>): List<Int> {
    val kids = childrenByKey[target.cacheKey] ?: return emptyList()
    val parentOf = HashMap<Int, Int>()
    for ((par, list) in kids) {
      // Root children get no parent entry, so the upward walk ends on a top-level project.
      if (par == 0) continue
      for (c in list) parentOf[c] = par
    }
    val known = inProjects.mapTo(HashSet()) { it.id }
    val out = ArrayList<Int>()
    val seen = hashSetOf(of)
    var cur = of
    // The 256-step cap bounds the walk even when the map is unexpectedly deep.
    while (out.size < 256) {
      val par = parentOf[cur] ?: break        // reached a root (no parent) → stop
      if (!seen.add(par)) break               // cycle guard
      if (!known.contains(par)) break         // parent not a visible project → stop
      out += par
      cur = par
    }
    return out
  }

  /**
   * Reconcile [projects] into the shared tree for [target] and return them
   * tree-ordered. Without a store yet, the target is probed at most once
   * per [REPROBE_MS]; with one, this is a merge.
   */
  suspend fun sync(
    context: Context,
    target: ConvTarget,
    session: AGSSession,
    projects: List<AGSProject>,
  ): List<AGSProject> {
    val key = target.cacheKey
    if (!stores.containsKey(key)) {
      val last = lastProbeMs[key]
      // While throttled or while another caller is probing, the input list comes back unordered.
      if (last != null && System.currentTimeMillis() - last < REPROBE_MS) return projects
      // Only one probe per key runs at a time. The finally block always releases the claim, even
      // on failure.
      if (!probing.add(key)) return projects
      try {
        val st = TreeProjectStore(context, target, session) { refresh(key) }
        st.prepare()
        // This is recorded only after prepare() returns. If it throws, nothing is recorded and the
        // next sync probes again at once.
        lastProbeMs[key] = System.currentTimeMillis()
        // A disabled store is discarded, not cached, so [isEnabled] stays false until a later
        // probe succeeds.
        if (!st.enabled.value) return projects
        stores[key] = st
      } finally { probing.remove(key) }
    }
    val st = stores[key] ?: return projects
    st.mergeHost(projects, null)
    refresh(key)
    return ordered(projects, key)
  }

  fun ordered(projects: List<AGSProject>, target: ConvTarget): List<AGSProject> =
    ordered(projects, target.cacheKey)

  private fun ordered(projects: List<AGSProject>, key: String): List<AGSProject> {
    val st = stores[key] ?: return projects
    val byId = projects.associateBy { it.id }
    val nodes = ProjectManResolver.nodes(
      ProjectManConfig(ProjectManConfig.Layout.TREE, false),
      projects, emptyList(), st.tree.value,
    )
    // Tree nodes with no matching input project are dropped.
    return nodes.mapNotNull { byId[it.rawId] }
  }

  fun refresh(key: String) {
    val st = stores[key] ?: return
    val flat = TP.projectOrder(st.tree.value)
    val depths = HashMap<Int, Int>()
    val kids = HashMap<Int, MutableList<Int>>()
    for (e in flat) {
      // Only project entries ("p") are indexed. Other entry kinds are skipped.
      if (e.k != "p") continue
      depths[e.id] = e.depth
      val parId = e.par?.let {
        // "p:12" gives parent 12. A missing, non-project or malformed parent files the project
        // under root 0.
        if (it.startsWith("p:")) it.substring(2).toIntOrNull() ?: 0 else 0
      } ?: 0
      kids.getOrPut(parId) { ArrayList() } += e.id
    }
    depthByKey[key] = depths
    childrenByKey[key] = kids
    // Bumped on every rebuild so observers of [stamp] re-read depths and children.
    _stamp.value += 1
  }

  /**
   * Seed a store + tree without probing the host. Skips `prepare()`.
   * Replaces any prior store under [target] and fires the stamp like a
   * real [sync].
   */
  fun seedDebug(
    context: Context,
    target: ConvTarget,
    session: AGSSession,
    tree: TPTree,
    readOnly: Boolean = false,
  ): TreeProjectStore {
    val key = target.cacheKey
    val st = TreeProjectStore(context, target, session) { refresh(key) }
    st.seedDebug(tree, readOnly)
    stores[key] = st
    refresh(key)
    return st
  }

  /** Drop the store and cached tree data for [target] so the next [sync]
   * re-probes from a clean slate. */
  fun clearDebug(target: ConvTarget) {
    val key = target.cacheKey
    stores.remove(key)
    depthByKey.remove(key)
    childrenByKey.remove(key)
    lastProbeMs.remove(key)
    _stamp.value += 1
  }
}
