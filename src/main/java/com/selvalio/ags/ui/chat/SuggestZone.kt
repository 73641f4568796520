package com.selvalio.ags.ui.chat

/** Vùng của nút gợi ý đang được chạm (để biết khi thả sẽ làm gì). */
enum class SuggestZone { None, Note, Cancel, Attach, Edit }
