package com.selvalio.ags.ui.view

import android.media.MediaPlayer
import android.view.Surface

/** 全屏盖层里的播放引用, kept in the AndroidView's tag. */
internal data class FullscreenPlayerState(
  var path: String,
  var mp: MediaPlayer? = null,
  var surface: Surface? = null,
)
