/*
 * Declares an internal enum with four constants, visible only inside this module.
 */
package com.selvalio.ags.ui.chat

internal enum class Cach { Thung, Chuyen, Gop, XoaHan }
