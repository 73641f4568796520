package com.selvalio.ags.auth

/**
 * A cancellation during delete also throws, so none of the later steps run.
 */
object AccountDeletion {
    // Xoá tài khoản → coi như đã xoá (markDeleted) → đăng xuất → đóng modal.
    // Lỗi ([delete] throw) thì KHÔNG tiến tiếp (không đánh dấu, không đăng xuất).
    suspend fun perform(
        delete: suspend () -> Unit,
        markDeleted: () -> Unit,
        signOut: () -> Unit,
        dismiss: () -> Unit,
    ) {
        delete()
        markDeleted()
        signOut()
        dismiss()
    }
}
