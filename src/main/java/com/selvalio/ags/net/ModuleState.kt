package com.selvalio.ags.net

/** Phiên update MÔ-ĐUN đang (hoặc vừa) chạy. */
sealed class ModuleState {
    /**
     * A singleton, since this state carries no data.
     */
    object Installing : ModuleState()

    class Done(val names: String) : ModuleState()

    class Failed(val msg: String) : ModuleState()
}
