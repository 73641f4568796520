/*
 * Lists eight box handles, four corners and four sides, clockwise from top-left.
 */
package com.selvalio.ags.ui.chat.editor

enum class Handle { TL, T, TR, R, BR, B, BL, L }
