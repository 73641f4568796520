package com.selvalio.ags.ui.personal

import com.selvalio.ags.ui.theme.AgsColors

/** Màu chữ phụ của các trang Cá nhân. */
val secondary = AgsColors.secondaryLabel
