package com.selvalio.ags.ui.xvid

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.ConvTarget

/**
 * Trạng thái dùng chung (một phần là Compose state) và các callback của UI.
 */
object AgsvSuaLab {
    /**
     * Volatile only makes writes visible across threads; read-then-write updates are not atomic.
     */
    @Volatile var cuonSuaCanh: Int? = null

    /**
     * The pair is replaced as one reference, so a reader never sees a target from one write with a
     * string from another.
     */
    @Volatile var hostThu: Pair<ConvTarget, String>? = null

    var m: AgsvSuaCloud? = null

    @Volatile var xvidNoiAuto: Boolean = false

    @Volatile var danhMucRong: Boolean = false

    var lenh: String = ""

    // Callback do host gán; mặc định không làm gì.
    var chonCanh: (Int) -> Unit = {}
    var moDuAn: (Boolean) -> Unit = {}
    var toanMan: (Boolean) -> Unit = {}
    var menuO: (Int) -> Unit = {}

    // Compose state
    var kebabMo by mutableStateOf<Int?>(null)
    var kebabCon by mutableStateOf(false)
    var galleryLab by mutableStateOf<List<String>>(emptyList())
    var vaoLab by mutableStateOf<String?>(null)
    /**
     * As a data class, an equal QuadTim assigned to timLab compares structurally and triggers no
     * recomposition.
     */
    data class QuadTim(val q: String, val video: Boolean, val chonHet: Boolean, val them: Boolean)
    var timLab by mutableStateOf<QuadTim?>(null)
    var chatLab by mutableStateOf<String?>(null)
    var ganLab by mutableStateOf<String?>(null)
    var moGanSheet by mutableStateOf(false)
    var xuatLabEp by mutableStateOf<String?>(null)
    var cuonVaoCanh by mutableStateOf<Int?>(null)

    // Chỉ ghi log ở bản debug.
    fun log(s: String) { if (BuildConfig.DEBUG) Log.i("AgsvSuaLab", s) }
}
