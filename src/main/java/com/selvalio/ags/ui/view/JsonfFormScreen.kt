package com.selvalio.ags.ui.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

// Sample form specification covering every supported field type.
private const val MOCK_SPEC = """{"spec":{"title":"Form thử đủ loại trường","fields":[
 {"name":"gioi","label":"","type":"html","html":"<p><b>FormHtml</b> cách ly — chữ sáng trên nền tối.</p><p>Link: <a href=\"https://demo-site.example\">demo-site.example</a></p><ul><li>Mục một</li><li>Mục hai</li></ul>","text":"FormHtml cách ly"},
 {"name":"an","label":"","type":"html","html":"","text":""},
 {"name":"ten","label":"**Tên** bạn là gì? *(bắt buộc)*","type":"text","required":true,"suggest_text":"Minh"},
 {"name":"mau","label":"Màu yêu thích","type":"radio","options":[{"label":"Xanh","suggest":true},{"label":"Đỏ"},{"label":"Vàng"}]},
 {"name":"ngon","label":"Ngôn ngữ","type":"checkbox","options":[{"label":"Kotlin","suggest":true},{"label":"Swift","suggest":true},{"label":"Go"}]},
 {"name":"nuoc","label":"Quốc gia","type":"select","options":[{"label":"Việt Nam"},{"label":"Nhật"}]},
 {"name":"mk","label":"Mật khẩu","type":"password"},
 {"name":"ghi","label":"Ghi chú","type":"textarea"},
 {"name":"ngay","label":"Ngày","type":"date"},
 {"name":"dongy","label":"Đồng ý điều khoản","type":"checkbox"},
 {"name":"the","label":"Chọn thẻ","type":"gallery","chon":"radio","layout":"grid","cols":2,"options":[
   {"label":"Thẻ A","value":"a","suggest":true,"image":"https://samplelib.com/lib/preview/jpeg/sample-clouds-400x300.jpg","video":"https://samplelib.com/lib/preview/mp4/sample-5s.mp4"},
   {"label":"Thẻ B","value":"b","image":"https://samplelib.com/lib/preview/jpeg/sample-clouds-400x300.jpg"}
 ]},
 {"name":"chi","label":"Chỉ hiện khi chọn Xanh","type":"text","show_if":{"field":"mau","eq":"Xanh"}}
]}}"""

/**
 * Alpha byte FF keeps these colours fully opaque.
 */
private val Sec = Color(0xFF8E8E93)

private val Fill = Color(0xFF1C1C1E)

private val Tert = Color(0xFF2C2C2E)

// Builds the field label, marking required fields with a trailing asterisk.
private fun labelOf(f: FormField): AnnotatedString = buildAnnotatedString {
    // The label goes through annotateLabel first, so its markup never touches the marker appended
    // after it.
    append(JsonfLogic.annotateLabel(f.label))
    // The marker is added even when the label already says it is required, so the sample label
    // ending in "(bắt buộc)" still gets " *". With an empty label, a required field shows only "
    // *".
    if (f.required) append(" *")
}
