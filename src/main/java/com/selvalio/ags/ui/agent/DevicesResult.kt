package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.CloudDevice

// Kết quả tải danh sách máy — phân biệt "chưa lấy được dữ liệu" (Failed) với "đã lấy
// được danh sách nhưng rỗng" (Ok(emptyList())).
sealed interface DevicesResult {
    data class Ok(val devices: List<CloudDevice>) : DevicesResult
    /**
     * Failed holds no devices, so it must not be treated as an empty list.
     */
    data object Failed : DevicesResult
}
