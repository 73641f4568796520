/*
 * Editor tools in a fixed order, each paired with a Vietnamese title string.
 */
package com.selvalio.ags.ui.chat.editor

enum class Tool(val title: String) { Censor("Làm mờ"), Number("Đánh số"), Arrow("Mũi tên"), Cross("Gạch chéo"), Shape("Hình"), Text("Chữ"), Crop("Cắt") }
