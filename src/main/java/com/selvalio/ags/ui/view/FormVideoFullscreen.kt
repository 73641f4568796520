package com.selvalio.ags.ui.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** 全屏视频播放跨 compose 节点共享的状态。 */
object FormVideoFullscreen {
  /** 非空 = 当前正在全屏播放的视频文件。 */
  var file: File? by mutableStateOf<File?>(null)

  /** 关闭全屏时的回调。 */
  var onClose: (() -> Unit)? = null
}
