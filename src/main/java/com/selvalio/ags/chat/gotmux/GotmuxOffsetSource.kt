package com.selvalio.ags.chat.gotmux

/** Nguồn ghi `contentOffset`. Gate: Pin/Compensate chặn khi isTracking||isDragging||isDecelerating;
 *  Clamp bỏ isDecelerating; User luôn cho phép. */
enum class GotmuxOffsetSource { Pin, Compensate, Clamp, User }
