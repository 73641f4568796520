package com.selvalio.ags.ui.xvid

import java.text.Normalizer
import java.util.Locale

// Chat lệnh đếm ảnh trong Thư viện.
// CHỈ nhận chính xác 1 dạng câu:
//   thêm [N] hình|ảnh|photo [mới nhất|gần đây|latest|recent] [có|chứa|về|with|of <chủ đề>]
// So chính xác sau khi chuẩn hóa (bỏ dấu + thường + bỏ khoảng trắng/dấu câu hai đầu) → KHÔNG đoán ý, KHÔNG suy luận.

object AgsvChatLenh {

    const val nToiDa = 30      // giới hạn số ảnh một lần thêm (n tối thiểu 1)
    const val quetToiDa = 400  // trần số ảnh quét mỗi lần lấy

    // regex cố định: "(hay|)(thêm|add) [n] <danh từ ảnh> [mới nhất...] [có|chứa|về|with|of <chủ đề>]"
    private val re = Regex(
        "^(?:hay\\s+)?(?:them|add)\\s+(?:(\\d{1,3})\\s+)?" +
        "(?:hinh|anh|buc anh|tam anh|photo|photos|image|images)" +
        "(\\s+moi nhat|\\s+gan day|\\s+latest|\\s+recent)?" +
        "(?:\\s+(?:co|chua|ve|with|of)\\s+(.{1,40}))?$")

    data class ThemAnh(val n: Int, val moiNhat: Boolean, val tu: String?)

    // chuẩn hóa: bỏ dấu tiếng Việt, về chữ thường, bỏ khoảng trắng và dấu câu ở hai đầu
    fun chuan(cau: String): String {
        // NFD splits Vietnamese letters into a base letter plus marks, and \p{Mn} strips the
        // marks. đ does not decompose, so it is mapped to d by hand.
        val t = Normalizer.normalize(cau, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT).replace('đ', 'd').replace('Đ', 'd')
            .trim().trim { it in ".,;:!?" }
        return t
    }

    // trả về lệnh nếu câu khớp chính xác dạng hỗ trợ; null nếu không khớp (KHÔNG đoán)
    fun hieu(cau: String): ThemAnh? {
        // The regex has no diacritics, so input goes through chuan() first: "Thêm 5 ẢNH!" becomes
        // "them 5 anh".
        val t = chuan(cau)
        val m = re.matchEntire(t) ?: return null
        // When no count is given, group 1 is "", so toIntOrNull returns null and the default of 5
        // is used.
        val nRaw = m.groupValues.getOrNull(1)?.toIntOrNull() ?: 5
        // The regex allows up to 3 digits, so "0" becomes 1 and "999" becomes 30.
        val n = nRaw.coerceIn(1, nToiDa)
        val moiNhat = true   // mới nhất là mặc định & mặc định duy nhất
        // Without a topic clause, group 3 is empty and tu becomes null.
        val tu = m.groupValues.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
        // "<chủ đề>": chỉ là từ khóa chữ/số thuần — từ chối ký tự lạ/độc hại
        if (tu != null && tu.any { !it.isLetterOrDigit() && !it.isWhitespace() }) return null
        return ThemAnh(n, moiNhat, tu)
    }

    // nhãn tiếng Anh cho từng chủ đề — để lọc ảnh khớp (khóa đã chuẩn hóa giống chuan()).
    private val nhan: Map<String, List<String>> = mapOf(
        "meo" to listOf("cat", "kitten", "feline"),
        "cho" to listOf("dog", "puppy", "canine"),
        "nguoi" to listOf("people", "person", "adult", "man", "woman", "child", "crowd", "portrait"),
        "xe" to listOf("car", "vehicle", "automobile", "motorcycle", "motorbike", "bus", "truck", "bicycle"),
        "oto" to listOf("car", "automobile", "vehicle"),
        "hoa" to listOf("flower", "blossom", "rose", "plant"),
        "bien" to listOf("sea", "ocean", "beach", "coast", "wave", "water"),
        "nui" to listOf("mountain", "hill", "volcano", "alp"),
        "cay" to listOf("tree", "plant", "forest", "wood"),
        "chim" to listOf("bird", "parrot", "owl", "duck", "eagle"),
        "nha" to listOf("house", "building", "architecture", "home"),
        "do an" to listOf("food", "meal", "dish", "fruit", "dessert", "cake", "pizza", "sandwich"),
        "an" to listOf("food", "meal", "dish"),
        "troi" to listOf("sky", "cloud", "sunset", "sunrise"),
        "hoang hon" to listOf("sunset", "dusk"),
        "tre em" to listOf("child", "baby", "toddler", "kid"),
        "em be" to listOf("baby", "child", "toddler"),
        "anh nang" to listOf("sunlight", "sunset", "sunrise"),
        "dem" to listOf("night", "nightlife"),
        "tuyet" to listOf("snow", "ice"),
        "thu cung" to listOf("cat", "dog", "pet", "puppy", "kitten"),
    )

    // nhãn cho một chủ đề của người dùng, đã chuẩn hóa (bỏ tiền tố "con "); không khai báo trước → danh sách rỗng.
    fun nhanCua(tu: String): List<String> {
        val k = chuan(tu)
        // The exact key is tried first, then the key without "con ", so "con meo" finds the "meo"
        // labels. An unknown topic gives an empty list.
        return nhan[k] ?: nhan[k.removePrefix("con ").trim()] ?: emptyList()
    }
}
