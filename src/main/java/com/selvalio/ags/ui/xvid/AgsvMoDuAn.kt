package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * Quyết-định đẩy dự án dựa trên head hiện có, và hành động sau khi người dùng chọn bản.
 */
object AgsvMoDuAn {

    sealed class Head {
        object KhongCo : Head()
        data class Co(val tl: Int, val rev: Long, val duAn: JSONObject) : Head()
    }

    /**
     * So dự án của [head] với bản nhập [nhap] (nếu có) và với [host]. Không có head → đẩy lên;
     * khác nhau → hỏi người dùng chọn nguồn, rồi gọi [sauKhiChon].
     */
    fun quyetDinh(head: Head, host: JSONObject, nhap: JSONObject?): QD = when (head) {
        is Head.KhongCo -> QD.DayLen
        is Head.Co -> {
            val c = J.canon(head.duAn)
            when {
                // An import that differs from the head takes precedence over the tl and host
                // checks, so the user is asked about the import first.
                nhap != null && J.canon(nhap) != c -> QD.HoiChon(Nguon.Nhap)
                // With tl 1 the head is kept without comparing it to host.
                head.tl == 1 -> QD.DungHead
                J.canon(host) == c -> QD.DungHead
                else -> QD.HoiChon(Nguon.Host)
            }
        }
    }

    enum class Nguon { Host, Nhap }
    enum class Chon { BanMay, BanCloud }
    sealed class QD {
        object DayLen : QD()
        object DungHead : QD()
        data class HoiChon(val nguon: Nguon) : QD()
    }

    enum class HanhDong { DocReplace, DungHead }

    /**
     * Chọn bản của Máy chỉ thay thế khi cả head trước và head đọc lại đều tl=0 và cùng rev;
     * mọi trường hợp khác giữ head.
     */
    fun sauKhiChon(chon: Chon, truoc: Head, lai: Head): HanhDong = when (chon) {
        // Replace only if nothing moved between reads: both heads exist, both have tl 0, and rev
        // is unchanged.
        Chon.BanMay -> if (
            truoc is Head.Co && lai is Head.Co &&
            lai.tl == 0 && truoc.tl == 0 && lai.rev == truoc.rev
        ) HanhDong.DocReplace else HanhDong.DungHead
        Chon.BanCloud -> HanhDong.DungHead
    }
}
